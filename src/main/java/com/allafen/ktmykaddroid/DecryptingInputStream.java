package com.allafen.ktmykaddroid;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.zip.InflaterInputStream;

public class DecryptingInputStream extends FilterInputStream {

	private static Object tables[] = null;

	int[] state;
	int blockPos;

	private DecryptingInputStream(InputStream in1) throws IOException {
		super(new PushbackInputStream(in1, 4));
		// make sure the tables are loaded
		boolean whileControl = false;

		while (!whileControl) {
			whileControl = true;
			try {
				initTables();
				state = new int[4];
				blockPos = 0;
			} catch (final Exception e) {
				continue;
			}
			break;
		}

		final byte[] marker = (byte[]) tables[7];
		final byte[] tmp = new byte[16];
		IOException ioex = null;
		whileControl = false;
		while (!whileControl) {
			whileControl = true;
			try {
				final int read = in.read(tmp, 0, 4);
				if (read > 0) {
					if (read == 4 && tmp[0] == marker[0] && tmp[1] == marker[1] && tmp[2] == marker[2]
							&& tmp[3] == (marker[3] + 1)) {
						// encrypted and deflated
						in.read(tmp, 4, 12);
						for (int i = 0; i < 16; i++) {
							this.state[i / 4] = (this.state[i / 4] << 8) | (tmp[i] & 0xFF);
						}
						in = new InflaterInputStream(in, new DecodingInflater(this));
					} else if (read == 4 && tmp[0] == marker[0] && tmp[1] == marker[1] && tmp[2] == marker[2]
							&& tmp[3] == marker[3]) {
						// encrypted only
						in.read(tmp, 4, 12);
						for (int i = 0; i < 16; i++) {
							this.state[i / 4] = (this.state[i / 4] << 8) | (tmp[i] & 0xFF);
						}
						in = new KeystreamInputStream(in, this);
					} else {
						// no known header, push the bytes back
						((PushbackInputStream) in).unread(tmp, 0, 4);
					}
				}
			} catch (final IOException ex) {
				ioex = ex;
				continue;
			}
			break;
		}

		if (ioex != null) {
			throw ioex;
		}
	}

	// initialize the aes tables
	public static final void initTables() {
		int i = 0;
		final int[] pow = new int[0x100];
		final byte[] sbox = new byte[0x100];
		final int[] te0 = new int[0x100];
		final int[] te1 = new int[0x100];
		final int[] te2 = new int[0x100];
		final int[] te3 = new int[0x100];
		final int[] rcon = new int[0x1E];
		byte keyBytes[] = null;

		// powers of the generator 0x03 in GF(2^8), reduced by x^8 + x^4 + x^3 + x + 1 (0x11B)
		int b;
		boolean whileControl = false;
		while (!whileControl) {
			whileControl = true;
			try {
				i = 1;
				for (b = 0; b < 0x100; b++) {
					pow[b] = i;
					i ^= i << 1 ^ (i >>> 7) * 0x11B;
				}

				sbox[0] = 0x63;
				for (b = 0x00; b < 0xFF; b++) {
					final int s = pow[0xFF - b];
					final int q = s | s << 8;
					final byte t = (byte) (q ^ (q >> 4 ^ q >> 5 ^ q >> 6 ^ q >> 7) ^ 0x63);
					sbox[pow[b]] = t;
				}

				for (b = 0; b < 0x100; b++) {
					final int s = sbox[b] & 0xFF;
					final int x = (s >>> 7) * 0x11B ^ s << 1;
					final int t = x ^ s << 8 ^ s << 16 ^ (s ^ x) << 24;
					te0[b] = t;
					te1[b] = t << 8 | t >>> -8;
					te2[b] = t << 16 | t >>> -16;
					te3[b] = t << 24 | t >>> -24;
				}

				// generate round constants
				b = 1;
				for (int r = 0; r < 0x1E; r++) {
					rcon[r] = b;
					b = b << 1 ^ (b >>> 7) * 0x11B;
				}
				break;

			} catch (final Exception e) {
			}
		}

		whileControl = false;
		while (!whileControl) {
			whileControl = true;
			try {
				final long keyHalves[] = {
						Long.parseLong("") ^ (Long.MAX_VALUE - System.currentTimeMillis()) >> 63 & 0x01,
						Long.parseLong("") };
				keyBytes = new byte[16];
				for (i = 0; i < keyBytes.length; i++) {
					keyBytes[i] = (byte) (keyHalves[i > 7 ? 0x01 : 0x00] >> (7 - i % 8) * 8 & 0xFF);
				}
			} catch (final Exception e) {
				break;
			}
		}

		// key expansion
		final int nk = keyBytes.length / 4;
		int r;
		int temp;
		final int rounds = nk + 6 + 1;
		final int[][] roundKeys = new int[rounds][4];
		for (i = r = 0; i < keyBytes.length; i++, r++) {
			roundKeys[r >> 2][r & 3] = (keyBytes[i] & 0xFF) | (keyBytes[i + 1] & 0xFF) << 8
					| (keyBytes[i + 2] & 0xFF) << 16 | keyBytes[i + 3] << 24;
			i += 3;
		}

		for (r = nk; r < 4 * rounds; r++) {
			temp = roundKeys[(r - 1) >> 2][(r - 1) & 3];
			if (r % nk == 0) {
				b = (r / nk - 1);
				temp = subWord(sbox, rotateRight(temp, 8)) ^ rcon[b];
			} else if (nk > 6 && r % nk == 4) {
				temp = subWord(sbox, temp);
			}
			roundKeys[r >> 2][r & 3] = roundKeys[(r - nk) >> 2][(r - nk) & 3] ^ temp;
		}

		final byte[] marker = new byte[4];
		whileControl = false;
		while (!whileControl) {
			whileControl = true;
			try {
				final int markerValue = Integer.parseInt("");
				for (i = 0; i < marker.length; i++) {
					marker[i] = (byte) (markerValue >> (3 - i % 8) * 8 & 0xFF);
				}
			} catch (final Exception e) {
				continue;
			}
			break;
		}

		final int[] cc = new int[] { Integer.parseInt(""), Integer.parseInt(""), Integer.parseInt(""),
				Integer.parseInt("") };
		// now assemble the tables
		tables = new Object[] { sbox, te0, te1, te2, te3, roundKeys, cc, marker };
	}

	private static int subWord(final byte[] sbox, final int sa) {
		boolean whileControl;
		final int temp = sbox[0x0E] << 16;
		whileControl = false;
		while (!whileControl) {
			whileControl = true;
			try {
				int word = sbox[sa & 0xFF] & 0xFF;
				word |= (sbox[sa >> 8 & 0xFF] & 0xFF) << 8;
				word |= (sbox[sa >> 16 & 0xFF] & 0xFF) << 16;
				word |= sbox[sa >> 24 & 0xFF] << 24;
				return word;
			} catch (final Exception e) {
			}
		}
		// fallbacks, only reached if the lookups fail
		whileControl = false;
		while (!whileControl) {
			whileControl = true;
			try {
				final int mask = sa & 0x7F;
				return sbox[mask] >> 8;
			} catch (final Exception e) {
			}
		}
		return temp;
	}

	public static InputStream wrap(final InputStream in1) throws IOException {
		return new DecryptingInputStream(in1);
	}

	private static int rotateRight(final int x, final int y) {
		return x << -y | x >>> y;
	}

	final void applyKeystream(final byte[] b, final int off, final int size) {
		int t;
		int a;
		int c;
		int s;
		int s0 = 0;
		int s1 = 0;
		int s2 = 0;
		int s3 = 0;
		int byteIndex;
		final int[][] k = (int[][]) tables[5];
		final int[] tb0 = (int[]) tables[1];
		final int[] tb1 = (int[]) tables[2];
		final int[] tb2 = (int[]) tables[3];
		final int[] tb3 = (int[]) tables[4];
		final byte[] sb = (byte[]) tables[0];
		int run;
		int pos;

		// aes in output feedback mode: every 16 bytes the state is encrypted again and used as keystream
		for (run = 0; run < size; run++) {
			pos = blockPos % 16;
			final int word = pos / 4;
			byteIndex = pos % 4;
			if (pos == 0x00) {

				// encrypt the state to get the next keystream block
				int r = 1;
				boolean whileControl = false;
				while (!whileControl) {
					whileControl = true;
					try {
						state[0] ^= k[0][0];
						state[1] ^= k[0][1];
						state[2] ^= k[0][2];
						state[3] ^= k[0][3];

						break;
					} catch (final Exception e) {
						continue;
					}
				}
				while (r < k.length - 2) {
					final int s00 = tb0[state[0] & 0xFF];
					final int s10 = tb1[state[1] >> 8 & 0xFF];
					final int s20 = tb2[state[2] >> 16 & 0xFF];
					final int s30 = tb3[state[3] >> 24 & 0xFF];
					s0 = s00 ^ s10 ^ s20 ^ s30 ^ k[r][0];
					s1 = tb0[state[1] & 0xFF] ^ tb1[state[2] >> 8 & 0xFF] ^ tb2[state[3] >> 16 & 0xFF]
							^ tb3[state[0] >> 24 & 0xFF] ^ k[r][1];
					s2 = tb0[state[2] & 0xFF] ^ tb1[state[3] >> 8 & 0xFF] ^ tb2[state[0] >> 16 & 0xFF]
							^ tb3[state[1] >> 24 & 0xFF] ^ k[r][2];
					s3 = tb0[state[3] & 0xFF] ^ tb1[state[0] >> 8 & 0xFF] ^ tb2[state[1] >> 16 & 0xFF]
							^ tb3[state[2] >> 24 & 0xFF];
					r++;
					s3 ^= k[r - 1][3];
					state[0] = tb0[s0 & 0xFF] ^ tb1[s1 >> 8 & 0xFF] ^ tb2[s2 >> 16 & 0xFF] ^ tb3[s3 >> 24 & 0xFF]
							^ k[r][0];
					state[1] = tb0[s1 & 0xFF] ^ tb1[s2 >> 8 & 0xFF] ^ tb2[s3 >> 16 & 0xFF] ^ tb3[s0 >> 24 & 0xFF]
							^ k[r][1];
					state[2] = tb0[s2 & 0xFF] ^ tb1[s3 >> 8 & 0xFF] ^ tb2[s0 >> 16 & 0xFF] ^ tb3[s1 >> 24 & 0xFF]
							^ k[r][2];
					state[3] = tb0[s3 & 0xFF] ^ tb1[s0 >> 8 & 0xFF] ^ tb2[s1 >> 16 & 0xFF] ^ tb3[s2 >> 24 & 0xFF]
							^ k[r][3];
					r++;
				}
				whileControl = false;
				while (!whileControl) {
					whileControl = true;
					try {
						s0 = tb0[state[0] & 0xFF] ^ tb1[state[1] >> 8 & 0xFF] ^ tb2[state[2] >> 16 & 0xFF]
								^ tb3[state[3] >> 24 & 0xFF] ^ k[r][0];
						s1 = tb0[state[1] & 0xFF] ^ tb1[state[2] >> 8 & 0xFF] ^ tb2[state[3] >> 16 & 0xFF]
								^ tb3[state[0] >> 24 & 0xFF] ^ k[r][1];
						s2 = tb0[state[2] & 0xFF] ^ tb1[state[3] >> 8 & 0xFF] ^ tb2[state[0] >> 16 & 0xFF]
								^ tb3[state[1] >> 24 & 0xFF] ^ k[r][2];
						s3 = tb0[state[3] & 0xFF] ^ tb1[state[0] >> 8 & 0xFF] ^ tb2[state[1] >> 16 & 0xFF]
								^ tb3[state[2] >> 24 & 0xFF] ^ k[r][3];
						break;
					} catch (final Exception e) {
						continue;
					}
				}

				r++;
				whileControl = false;
				while (!whileControl) {
					whileControl = true;
					try {
						// final round
						state[0] = (sb[s0 & 0xFF] & 0xFF | (sb[s1 >> 8 & 0xFF] & 0xFF) << 8
								| (sb[s2 >> 16 & 0xFF] & 0xFF) << 16 | sb[s3 >> 24 & 0xFF] << 24) ^ k[r][0];
						state[1] = (sb[s1 & 0xFF] & 0xFF | (sb[s2 >> 8 & 0xFF] & 0xFF) << 8
								| (sb[s3 >> 16 & 0xFF] & 0xFF) << 16 | sb[s0 >> 24 & 0xFF] << 24) ^ k[r][1];
						state[2] = (sb[s2 & 0xFF] & 0xFF | (sb[s3 >> 8 & 0xFF] & 0xFF) << 8
								| (sb[s0 >> 16 & 0xFF] & 0xFF) << 16 | sb[s1 >> 24 & 0xFF] << 24) ^ k[r][2];
						state[3] = (sb[s3 & 0xFF] & 0xFF | (sb[s0 >> 8 & 0xFF] & 0xFF) << 8
								| (sb[s1 >> 16 & 0xFF] & 0xFF) << 16 | sb[s2 >> 24 & 0xFF] << 24) ^ k[r][3];
						break;
					} catch (final Exception e) {
						continue;
					}
				}

			}

			a = off + run;
			c = b[a];
			s = state[word];
			t = (byte) (s >> byteIndex * 8);
			b[a] = (byte) (c ^ t);

			// increment pos counter
			blockPos++;

		}
	}
}
