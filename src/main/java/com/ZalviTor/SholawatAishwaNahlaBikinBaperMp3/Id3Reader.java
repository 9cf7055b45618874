/*
 * Pulls the four display tags out of an audio file's leading ID3v2 tag or trailing ID3v1 tag into
 * a TrackMetadata. readId3v2 consumes the 10-byte header and the whole tag body, and returns how
 * many bytes it took, so a caller can work out how far to skip before readId3v1 reads the final
 * 128 bytes. Inside the body, frames are walked one at a time. Unsynchronisation is undone in
 * place in the tag buffer before each text frame is decoded by its encoding byte. A tag that is
 * not found leaves the field's earlier value as it was.
 */
package com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Reads title, artist, album and year from an ID3v2.3/v2.4 tag at the start of a file (text
 * frames TIT2, TPE1, TALB, TYER or TDRC) or from an ID3v1 tag in its last 128 bytes. Other tag
 * versions and frames are skipped.
 */
final class Id3Reader {
	private Id3Reader() {
	}

	/** A result with every tag empty. */
	static TrackMetadata emptyTags() {
		TrackMetadata metadata = new TrackMetadata();
		metadata.title = "";
		metadata.artist = "";
		metadata.album = "";
		metadata.year = "";
		return metadata;
	}

	/**
	 * Every field must be non-null, as emptyTags makes them, because length() is called on each
	 * one.
	 */
	static boolean hasNoTags(TrackMetadata metadata) {
		return metadata.title.length() == 0 && metadata.artist.length() == 0
				&& metadata.album.length() == 0 && metadata.year.length() == 0;
	}

	/**
	 * Fills the metadata from an ID3v2 tag at the start of the stream, if there is one, and
	 * returns the number of bytes read.
	 */
	static long readId3v2(InputStream in, TrackMetadata metadata) throws IOException {
		byte[] header = new byte[10];
		// A stream shorter than 10 bytes ends here with EOFException.
		readFully(in, header);
		if (header[0] != 'I' || header[1] != 'D' || header[2] != '3') {
			// With no tag, only the 10 header bytes were consumed, and the count says so, because
			// the stream is no longer at its start.
			return header.length;
		}
		int version = header[3];
		int flags = header[5];
		// The size in bytes 6 to 9 is syncsafe and leaves out the header; for example 00 00 02 01
		// gives 2*128 + 1 = 257 bytes to read.
		byte[] tag = new byte[syncsafe(header, 6)];
		readFully(in, tag);
		// The body is read before the version check, so for other versions the returned count
		// still covers the whole tag and the stream sits just past it.
		if (version != 3 && version != 4) {
			return header.length + tag.length;
		}
		int end = tag.length;
		// ID3v2.3 unsynchronises the whole tag; ID3v2.4 marks it per frame.
		if (version == 3 && (flags & 0x80) != 0) {
			// end shrinks to the decoded length, and frame parsing never reads past it.
			end = unsynchronise(tag, 0, end);
		}
		int pos = 0;
		if ((flags & 0x40) != 0) {
			// The extended header: v2.3 gives its size without these 4 bytes, v2.4 with them.
			pos = version == 3 ? 4 + int32(tag, 0) : syncsafe(tag, 0);
		}
		// A frame needs at least 10 header bytes, and a zero byte where an ID should be marks
		// padding, which ends the frames.
		while (pos + 10 <= end && tag[pos] != 0) {
			String id = new String(tag, pos, 4, "ISO-8859-1");
			// v2.3 frame sizes are plain big-endian, while v2.4 sizes are syncsafe.
			int size = version == 3 ? int32(tag, pos + 4) : syncsafe(tag, pos + 4);
			// Byte 9 is the format flags byte; byte 8, the status flags, is not read.
			int frameFlags = tag[pos + 9];
			int start = pos + 10;
			// pos moves past the frame before the flags are examined, so each continue below goes
			// straight to the next frame.
			pos = start + size;
			// A negative size, from int32 with its top bit set, or a size running past end stops
			// the walk and keeps the tags found so far.
			if (size < 0 || pos > end) {
				break;
			}
			int length = size;
			if (version == 3) {
				// compressed or encrypted frames are skipped; a group byte comes before the data
				if ((frameFlags & 0xC0) != 0) {
					continue;
				}
				// A grouping byte takes one byte off the front of the data.
				if ((frameFlags & 0x20) != 0) {
					start++;
					length--;
				}
			} else {
				if ((frameFlags & 0x0C) != 0) {
					continue;
				}
				// In v2.4, 0x40 marks a group byte, 0x01 a 4-byte data length indicator, and 0x0C
				// compression or encryption.
				if ((frameFlags & 0x40) != 0) {
					start++;
					length--;
				}
				if ((frameFlags & 0x01) != 0) {
					start += 4;
					length -= 4;
				}
				if ((frameFlags & 0x02) != 0 || (flags & 0x80) != 0) {
					// Decoding in place can only shorten the frame, so the bytes left after the
					// new length are never read.
					length = unsynchronise(tag, start, length);
				}
			}
			if ("TIT2".equals(id)) {
				metadata.title = text(tag, start, length);
			} else if ("TPE1".equals(id)) {
				metadata.artist = text(tag, start, length);
			} else if ("TALB".equals(id)) {
				metadata.album = text(tag, start, length);
			} else if ("TYER".equals(id) || "TDRC".equals(id)) {
				// A v2.4 recording time such as "2019-05-01" gives its year.
				String year = text(tag, start, length);
				metadata.year = year.length() > 4 ? year.substring(0, 4) : year;
			}
		}
		return header.length + tag.length;
	}

	/** Skips skip bytes, then fills the metadata from an ID3v1 tag in the next 128 bytes. */
	static void readId3v1(InputStream in, long skip, TrackMetadata metadata) throws IOException {
		// A negative skip reads no ID3v1 tag and consumes nothing.
		if (skip < 0) {
			return;
		}
		while (skip > 0) {
			long skipped = in.skip(skip);
			// skip may return 0 before the end of the stream, so reading one byte tells the end
			// apart from a stall and still moves one byte forward.
			if (skipped <= 0) {
				if (in.read() < 0) {
					throw new EOFException();
				}
				skipped = 1;
			}
			skip -= skipped;
		}
		byte[] tag = new byte[128];
		readFully(in, tag);
		// Without the "TAG" marker, the metadata is left untouched.
		if (tag[0] == 'T' && tag[1] == 'A' && tag[2] == 'G') {
			// The fixed ID3v1 fields: title at 3 to 32, artist at 33 to 62, album at 63 to 92,
			// year at 93 to 96; the bytes after the year are not read.
			metadata.title = latin1(tag, 3, 30);
			metadata.artist = latin1(tag, 33, 30);
			metadata.album = latin1(tag, 63, 30);
			metadata.year = latin1(tag, 93, 4);
		}
	}

	private static void readFully(InputStream in, byte[] buffer) throws IOException {
		int done = 0;
		// read may return fewer bytes than asked, so it loops until the buffer is full or the
		// stream ends.
		while (done < buffer.length) {
			int read = in.read(buffer, done, buffer.length - done);
			if (read < 0) {
				throw new EOFException();
			}
			done += read;
		}
	}

	private static int syncsafe(byte[] b, int off) {
		// Each byte adds 7 bits and its high bit is masked off, so the largest value is 2^28 - 1
		// and the result is never negative.
		return (b[off] & 0x7F) << 21 | (b[off + 1] & 0x7F) << 14 | (b[off + 2] & 0x7F) << 7 | (b[off + 3] & 0x7F);
	}

	private static int int32(byte[] b, int off) {
		// A first byte of 0x80 or more gives a negative int, which readId3v2 treats as the end of
		// the frames.
		return (b[off] & 0xFF) << 24 | (b[off + 1] & 0xFF) << 16 | (b[off + 2] & 0xFF) << 8 | (b[off + 3] & 0xFF);
	}

	/** Drops each 0x00 that follows 0xFF in place and returns the new length. */
	private static int unsynchronise(byte[] b, int off, int length) {
		// to never runs ahead of from, so each byte is read before it is overwritten; FF 00 E0
		// becomes FF E0 and the result is 2.
		int to = off;
		for (int from = off; from < off + length; from++) {
			b[to++] = b[from];
			if (b[from] == (byte) 0xFF && from + 1 < off + length && b[from + 1] == 0) {
				from++;
			}
		}
		return to - off;
	}

	/** A text frame: an encoding byte, then the text; only the first of several values is kept. */
	private static String text(byte[] b, int off, int length) {
		// An empty frame has no encoding byte, so it yields an empty string.
		if (length < 1) {
			return "";
		}
		String charset;
		// Encoding 1 is UTF-16 led by a byte order mark, which the UTF-16 charset reads; 2 is
		// big-endian with no mark; any other byte is read as Latin-1.
		switch (b[off]) {
			case 1:
				charset = "UTF-16";
				break;
			case 2:
				charset = "UTF-16BE";
				break;
			case 3:
				charset = "UTF-8";
				break;
			default:
				charset = "ISO-8859-1";
		}
		String text = new String(b, off + 1, length - 1, Charset.forName(charset));
		// Cutting at the first U+0000 also removes trailing terminators and padding, and trim then
		// removes the spaces.
		int nul = text.indexOf('\0');
		return (nul >= 0 ? text.substring(0, nul) : text).trim();
	}

	private static String latin1(byte[] b, int off, int length) {
		// ID3v1 fields are fixed width and padded with NULs or spaces, so the text is cut at the
		// first NUL and trimmed.
		String text = new String(b, off, length, Charset.forName("ISO-8859-1"));
		int nul = text.indexOf('\0');
		return (nul >= 0 ? text.substring(0, nul) : text).trim();
	}
}
