/*
 * A one-value enum, so every check of the player type finds STREAM.
 */
package com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3;

/**
 * How the player takes its audio. Only streaming exists: AudioService plays assets and URLs as
 * they come.
 */
public enum PlayerType {
	STREAM
}
