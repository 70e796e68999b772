/*
 * Checks bytes incrementally with a table-driven state machine: a static table, built once, maps
 * each byte to a class and each state-and-class pair to a next state, and validate() walks bytes
 * through it. The state and a byte count live in the instance. One input split over several
 * buffers can therefore be fed in order through repeated validate() calls and finished with
 * isValid(). reset() clears both before unrelated input.
 */
package com.solroro.websocket;

public class Utf8Validator {

	/**
	 * Current machine state; ACCEPT means no sequence is left open, REJECT means a byte was
	 * refused.
	 */
	private int mState;

	private int mPos;

	private static final int ACCEPT = 0;
	private static final int REJECT = 1;

	/**
	 * Entries 0 to 255 hold byte classes; from 256 on there is one row of 16 slots per state, and
	 * 256 + 9 * 16 = 400.
	 */
	private static final int[] DFA = new int[400];

	private static void s(int index, int value) {
		DFA[index] = value;
	}

	static {

		// The first part of the table maps bytes to character classes
		// to reduce the size of the transition table.
		for (int nn = 0; nn < 256; ++nn)
			s(nn, 8);

		// Every byte is set explicitly below, overriding the loop's class 8; 0x00 to 0x7F get
		// class 0, which row 0 maps to ACCEPT, so these bytes never leave the accept state.
		s(0x00, 0);
		s(0x01, 0);
		s(0x02, 0);
		s(0x03, 0);
		s(0x04, 0);
		s(0x05, 0);
		s(0x06, 0);
		s(0x07, 0);
		s(0x08, 0);
		s(0x09, 0);
		s(0x0a, 0);
		s(0x0b, 0);
		s(0x0c, 0);
		s(0x0d, 0);
		s(0x0e, 0);
		s(0x0f, 0);

		s(0x10, 0);
		s(0x11, 0);
		s(0x12, 0);
		s(0x13, 0);
		s(0x14, 0);
		s(0x15, 0);
		s(0x16, 0);
		s(0x17, 0);
		s(0x18, 0);
		s(0x19, 0);
		s(0x1a, 0);
		s(0x1b, 0);
		s(0x1c, 0);
		s(0x1d, 0);
		s(0x1e, 0);
		s(0x1f, 0);

		s(0x20, 0);
		s(0x21, 0);
		s(0x22, 0);
		s(0x23, 0);
		s(0x24, 0);
		s(0x25, 0);
		s(0x26, 0);
		s(0x27, 0);
		s(0x28, 0);
		s(0x29, 0);
		s(0x2a, 0);
		s(0x2b, 0);
		s(0x2c, 0);
		s(0x2d, 0);
		s(0x2e, 0);
		s(0x2f, 0);

		s(0x30, 0);
		s(0x31, 0);
		s(0x32, 0);
		s(0x33, 0);
		s(0x34, 0);
		s(0x35, 0);
		s(0x36, 0);
		s(0x37, 0);
		s(0x38, 0);
		s(0x39, 0);
		s(0x3a, 0);
		s(0x3b, 0);
		s(0x3c, 0);
		s(0x3d, 0);
		s(0x3e, 0);
		s(0x3f, 0);

		s(0x40, 0);
		s(0x41, 0);
		s(0x42, 0);
		s(0x43, 0);
		s(0x44, 0);
		s(0x45, 0);
		s(0x46, 0);
		s(0x47, 0);
		s(0x48, 0);
		s(0x49, 0);
		s(0x4a, 0);
		s(0x4b, 0);
		s(0x4c, 0);
		s(0x4d, 0);
		s(0x4e, 0);
		s(0x4f, 0);

		s(0x50, 0);
		s(0x51, 0);
		s(0x52, 0);
		s(0x53, 0);
		s(0x54, 0);
		s(0x55, 0);
		s(0x56, 0);
		s(0x57, 0);
		s(0x58, 0);
		s(0x59, 0);
		s(0x5a, 0);
		s(0x5b, 0);
		s(0x5c, 0);
		s(0x5d, 0);
		s(0x5e, 0);
		s(0x5f, 0);

		s(0x60, 0);
		s(0x61, 0);
		s(0x62, 0);
		s(0x63, 0);
		s(0x64, 0);
		s(0x65, 0);
		s(0x66, 0);
		s(0x67, 0);
		s(0x68, 0);
		s(0x69, 0);
		s(0x6a, 0);
		s(0x6b, 0);
		s(0x6c, 0);
		s(0x6d, 0);
		s(0x6e, 0);
		s(0x6f, 0);

		s(0x70, 0);
		s(0x71, 0);
		s(0x72, 0);
		s(0x73, 0);
		s(0x74, 0);
		s(0x75, 0);
		s(0x76, 0);
		s(0x77, 0);
		s(0x78, 0);
		s(0x79, 0);
		s(0x7a, 0);
		s(0x7b, 0);
		s(0x7c, 0);
		s(0x7d, 0);
		s(0x7e, 0);
		s(0x7f, 0);

		// 0x80 to 0xBF fall in classes 1, 9 and 7, all of which row 0 rejects, so these bytes pass
		// only after a byte that opened a sequence.
		s(0x80, 1);
		s(0x81, 1);
		s(0x82, 1);
		s(0x83, 1);
		s(0x84, 1);
		s(0x85, 1);
		s(0x86, 1);
		s(0x87, 1);
		s(0x88, 1);
		s(0x89, 1);
		s(0x8a, 1);
		s(0x8b, 1);
		s(0x8c, 1);
		s(0x8d, 1);
		s(0x8e, 1);
		s(0x8f, 1);

		s(0x90, 9);
		s(0x91, 9);
		s(0x92, 9);
		s(0x93, 9);
		s(0x94, 9);
		s(0x95, 9);
		s(0x96, 9);
		s(0x97, 9);
		s(0x98, 9);
		s(0x99, 9);
		s(0x9a, 9);
		s(0x9b, 9);
		s(0x9c, 9);
		s(0x9d, 9);
		s(0x9e, 9);
		s(0x9f, 9);

		s(0xa0, 7);
		s(0xa1, 7);
		s(0xa2, 7);
		s(0xa3, 7);
		s(0xa4, 7);
		s(0xa5, 7);
		s(0xa6, 7);
		s(0xa7, 7);
		s(0xa8, 7);
		s(0xa9, 7);
		s(0xaa, 7);
		s(0xab, 7);
		s(0xac, 7);
		s(0xad, 7);
		s(0xae, 7);
		s(0xaf, 7);

		s(0xb0, 7);
		s(0xb1, 7);
		s(0xb2, 7);
		s(0xb3, 7);
		s(0xb4, 7);
		s(0xb5, 7);
		s(0xb6, 7);
		s(0xb7, 7);
		s(0xb8, 7);
		s(0xb9, 7);
		s(0xba, 7);
		s(0xbb, 7);
		s(0xbc, 7);
		s(0xbd, 7);
		s(0xbe, 7);
		s(0xbf, 7);

		// Example: 0xC3 has class 2, so ACCEPT goes to state 2; a following 0xA9 (class 7) reads
		// row 2 slot 7, which is ACCEPT. 0xC0 and 0xC1 get class 8, which row 0 rejects.
		s(0xc0, 8);
		s(0xc1, 8);
		s(0xc2, 2);
		s(0xc3, 2);
		s(0xc4, 2);
		s(0xc5, 2);
		s(0xc6, 2);
		s(0xc7, 2);
		s(0xc8, 2);
		s(0xc9, 2);
		s(0xca, 2);
		s(0xcb, 2);
		s(0xcc, 2);
		s(0xcd, 2);
		s(0xce, 2);
		s(0xcf, 2);

		s(0xd0, 2);
		s(0xd1, 2);
		s(0xd2, 2);
		s(0xd3, 2);
		s(0xd4, 2);
		s(0xd5, 2);
		s(0xd6, 2);
		s(0xd7, 2);
		s(0xd8, 2);
		s(0xd9, 2);
		s(0xda, 2);
		s(0xdb, 2);
		s(0xdc, 2);
		s(0xdd, 2);
		s(0xde, 2);
		s(0xdf, 2);

		// 0xE0 and 0xED get separate classes 10 and 4, which row 0 sends to states 4 and 5; those
		// rows accept a narrower next-byte range than state 3, which the other bytes here lead to.
		s(0xe0, 10);
		s(0xe1, 3);
		s(0xe2, 3);
		s(0xe3, 3);
		s(0xe4, 3);
		s(0xe5, 3);
		s(0xe6, 3);
		s(0xe7, 3);
		s(0xe8, 3);
		s(0xe9, 3);
		s(0xea, 3);
		s(0xeb, 3);
		s(0xec, 3);
		s(0xed, 4);
		s(0xee, 3);
		s(0xef, 3);

		// In the same way 0xF0 and 0xF4 lead to states 6 and 8 rather than 7; 0xF5 to 0xFF get
		// class 8 and are rejected.
		s(0xf0, 11);
		s(0xf1, 6);
		s(0xf2, 6);
		s(0xf3, 6);
		s(0xf4, 5);
		s(0xf5, 8);
		s(0xf6, 8);
		s(0xf7, 8);
		s(0xf8, 8);
		s(0xf9, 8);
		s(0xfa, 8);
		s(0xfb, 8);
		s(0xfc, 8);
		s(0xfd, 8);
		s(0xfe, 8);
		s(0xff, 8);

		// The row for state s starts at 256 + 16 * s; bytes only ever get classes 0 to 11, so
		// slots 12 to 15 of each row are never read.
		int t = 256;

		// The second part of the table maps a state and a character class
		// to the next state.
		s(t + ((16 * 0)) + 0, ACCEPT);
		s(t + ((16 * 0)) + 1, REJECT);
		s(t + ((16 * 0)) + 2, 2);
		s(t + ((16 * 0)) + 3, 3);
		s(t + ((16 * 0)) + 4, 5);
		s(t + ((16 * 0)) + 5, 8);
		s(t + ((16 * 0)) + 6, 7);
		s(t + ((16 * 0)) + 7, REJECT);
		s(t + ((16 * 0)) + 8, REJECT);
		s(t + ((16 * 0)) + 9, REJECT);
		s(t + ((16 * 0)) + 10, 4);
		s(t + ((16 * 0)) + 11, 6);
		s(t + ((16 * 0)) + 12, REJECT);
		s(t + ((16 * 0)) + 13, REJECT);
		s(t + ((16 * 0)) + 14, REJECT);
		s(t + ((16 * 0)) + 15, REJECT);

		// Every slot in this row is REJECT, so a rejected instance keeps rejecting until reset().
		s(t + ((16 * 1)) + 0, REJECT);
		s(t + ((16 * 1)) + 1, REJECT);
		s(t + ((16 * 1)) + 2, REJECT);
		s(t + ((16 * 1)) + 3, REJECT);
		s(t + ((16 * 1)) + 4, REJECT);
		s(t + ((16 * 1)) + 5, REJECT);
		s(t + ((16 * 1)) + 6, REJECT);
		s(t + ((16 * 1)) + 7, REJECT);
		s(t + ((16 * 1)) + 8, REJECT);
		s(t + ((16 * 1)) + 9, REJECT);
		s(t + ((16 * 1)) + 10, REJECT);
		s(t + ((16 * 1)) + 11, REJECT);
		s(t + ((16 * 1)) + 12, REJECT);
		s(t + ((16 * 1)) + 13, REJECT);
		s(t + ((16 * 1)) + 14, REJECT);
		s(t + ((16 * 1)) + 15, REJECT);

		s(t + ((16 * 2)) + 0, REJECT);
		s(t + ((16 * 2)) + 1, ACCEPT);
		s(t + ((16 * 2)) + 2, REJECT);
		s(t + ((16 * 2)) + 3, REJECT);
		s(t + ((16 * 2)) + 4, REJECT);
		s(t + ((16 * 2)) + 5, REJECT);
		s(t + ((16 * 2)) + 6, REJECT);
		s(t + ((16 * 2)) + 7, ACCEPT);
		s(t + ((16 * 2)) + 8, REJECT);
		s(t + ((16 * 2)) + 9, ACCEPT);
		s(t + ((16 * 2)) + 10, REJECT);
		s(t + ((16 * 2)) + 11, REJECT);
		s(t + ((16 * 2)) + 12, REJECT);
		s(t + ((16 * 2)) + 13, REJECT);
		s(t + ((16 * 2)) + 14, REJECT);
		s(t + ((16 * 2)) + 15, REJECT);

		s(t + ((16 * 3)) + 0, REJECT);
		s(t + ((16 * 3)) + 1, 2);
		s(t + ((16 * 3)) + 2, REJECT);
		s(t + ((16 * 3)) + 3, REJECT);
		s(t + ((16 * 3)) + 4, REJECT);
		s(t + ((16 * 3)) + 5, REJECT);
		s(t + ((16 * 3)) + 6, REJECT);
		s(t + ((16 * 3)) + 7, 2);
		s(t + ((16 * 3)) + 8, REJECT);
		s(t + ((16 * 3)) + 9, 2);
		s(t + ((16 * 3)) + 10, REJECT);
		s(t + ((16 * 3)) + 11, REJECT);
		s(t + ((16 * 3)) + 12, REJECT);
		s(t + ((16 * 3)) + 13, REJECT);
		s(t + ((16 * 3)) + 14, REJECT);
		s(t + ((16 * 3)) + 15, REJECT);

		s(t + ((16 * 4)) + 0, REJECT);
		s(t + ((16 * 4)) + 1, REJECT);
		s(t + ((16 * 4)) + 2, REJECT);
		s(t + ((16 * 4)) + 3, REJECT);
		s(t + ((16 * 4)) + 4, REJECT);
		s(t + ((16 * 4)) + 5, REJECT);
		s(t + ((16 * 4)) + 6, REJECT);
		s(t + ((16 * 4)) + 7, 2);
		s(t + ((16 * 4)) + 8, REJECT);
		s(t + ((16 * 4)) + 9, REJECT);
		s(t + ((16 * 4)) + 10, REJECT);
		s(t + ((16 * 4)) + 11, REJECT);
		s(t + ((16 * 4)) + 12, REJECT);
		s(t + ((16 * 4)) + 13, REJECT);
		s(t + ((16 * 4)) + 14, REJECT);
		s(t + ((16 * 4)) + 15, REJECT);

		s(t + ((16 * 5)) + 0, REJECT);
		s(t + ((16 * 5)) + 1, 2);
		s(t + ((16 * 5)) + 2, REJECT);
		s(t + ((16 * 5)) + 3, REJECT);
		s(t + ((16 * 5)) + 4, REJECT);
		s(t + ((16 * 5)) + 5, REJECT);
		s(t + ((16 * 5)) + 6, REJECT);
		s(t + ((16 * 5)) + 7, REJECT);
		s(t + ((16 * 5)) + 8, REJECT);
		s(t + ((16 * 5)) + 9, 2);
		s(t + ((16 * 5)) + 10, REJECT);
		s(t + ((16 * 5)) + 11, REJECT);
		s(t + ((16 * 5)) + 12, REJECT);
		s(t + ((16 * 5)) + 13, REJECT);
		s(t + ((16 * 5)) + 14, REJECT);
		s(t + ((16 * 5)) + 15, REJECT);

		s(t + ((16 * 6)) + 0, REJECT);
		s(t + ((16 * 6)) + 1, REJECT);
		s(t + ((16 * 6)) + 2, REJECT);
		s(t + ((16 * 6)) + 3, REJECT);
		s(t + ((16 * 6)) + 4, REJECT);
		s(t + ((16 * 6)) + 5, REJECT);
		s(t + ((16 * 6)) + 6, REJECT);
		s(t + ((16 * 6)) + 7, 3);
		s(t + ((16 * 6)) + 8, REJECT);
		s(t + ((16 * 6)) + 9, 3);
		s(t + ((16 * 6)) + 10, REJECT);
		s(t + ((16 * 6)) + 11, REJECT);
		s(t + ((16 * 6)) + 12, REJECT);
		s(t + ((16 * 6)) + 13, REJECT);
		s(t + ((16 * 6)) + 14, REJECT);
		s(t + ((16 * 6)) + 15, REJECT);

		s(t + ((16 * 7)) + 0, REJECT);
		s(t + ((16 * 7)) + 1, 3);
		s(t + ((16 * 7)) + 2, REJECT);
		s(t + ((16 * 7)) + 3, REJECT);
		s(t + ((16 * 7)) + 4, REJECT);
		s(t + ((16 * 7)) + 5, REJECT);
		s(t + ((16 * 7)) + 6, REJECT);
		s(t + ((16 * 7)) + 7, 3);
		s(t + ((16 * 7)) + 8, REJECT);
		s(t + ((16 * 7)) + 9, 3);
		s(t + ((16 * 7)) + 10, REJECT);
		s(t + ((16 * 7)) + 11, REJECT);
		s(t + ((16 * 7)) + 12, REJECT);
		s(t + ((16 * 7)) + 13, REJECT);
		s(t + ((16 * 7)) + 14, REJECT);
		s(t + ((16 * 7)) + 15, REJECT);

		s(t + ((16 * 8)) + 0, REJECT);
		s(t + ((16 * 8)) + 1, 3);
		s(t + ((16 * 8)) + 2, REJECT);
		s(t + ((16 * 8)) + 3, REJECT);
		s(t + ((16 * 8)) + 4, REJECT);
		s(t + ((16 * 8)) + 5, REJECT);
		s(t + ((16 * 8)) + 6, REJECT);
		s(t + ((16 * 8)) + 7, REJECT);
		s(t + ((16 * 8)) + 8, REJECT);
		s(t + ((16 * 8)) + 9, REJECT);
		s(t + ((16 * 8)) + 10, REJECT);
		s(t + ((16 * 8)) + 11, REJECT);
		s(t + ((16 * 8)) + 12, REJECT);
		s(t + ((16 * 8)) + 13, REJECT);
		s(t + ((16 * 8)) + 14, REJECT);
		s(t + ((16 * 8)) + 15, REJECT);
	}

	public Utf8Validator() {
		reset();
	}

	/**
	 * Needed between unrelated inputs, since an open sequence or a rejection would otherwise carry
	 * into the next one.
	 */
	public void reset() {
		mState = ACCEPT;
		mPos = 0;
	}

	/**
	 * After a failed validate() this is the earlier count plus the array index of the refused
	 * byte; for a fresh instance and off 0 that is the refused byte's offset.
	 */
	public int position() {
		return mPos;
	}

	/**
	 * validate() returns true while a sequence is still open, e.g. after the lone byte 0xC3 the
	 * state is 2, so only this tells whether the input ended on a complete sequence.
	 */
	public boolean isValid() {
		return mState == ACCEPT;
	}

	/**
	 * Continues from the state left by earlier calls and stops at the first refused byte; reading
	 * past either end of the array throws ArrayIndexOutOfBoundsException.
	 */
	public boolean validate(byte[] data, int off, int len) {

		for (int i = off; i < off + len; ++i) {

			// Masking with 0xff turns negative Java bytes into 128 to 255 for the class lookup;
			// the class then picks a slot in the current state's row, e.g. state 0 and byte 0xE2
			// give DFA[256 + 3] = 3.
			mState = DFA[(mState * 16) + 256 + DFA[data[i] & 0xff]];

			if (mState == REJECT) {
				mPos += i;
				return false;
			}
		}

		// Adds len even when the buffer ends mid-sequence; isValid() tells those cases apart.
		mPos += len;
		return true;
	}

	/**
	 * A null array throws NullPointerException when its length is read.
	 */
	public boolean validate(byte[] data) {
		return validate(data, 0, data.length);
	}
}
