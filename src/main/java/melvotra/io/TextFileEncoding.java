package melvotra.io;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Optional;

public enum TextFileEncoding {
	/**
	 * find returns the first match in declaration order, so UTF-32LE (FF FE 00 00) must stay ahead
	 * of UTF-16LE (FF FE).
	 */
	UTF32BE("UTF-32BE",0x00, 0x00, 0xFE, 0xFF),
	UTF32LE("UTF-32LE",0xFF, 0xFE, 0x00, 0x00),
	UTF8("UTF-8",0xEF, 0xBB, 0xBF),
	UTF16BE("UTF-16BE",0xFE, 0xFF),
	UTF16LE("UTF-16LE",0xFF, 0xFE);
	
	public final String name;
	public final byte[] bom;
	
	TextFileEncoding(String name, int... bom) {
		this.bom = new byte[bom.length];
		for (int m=0; m<bom.length; m++) {
			// The cast keeps the low 8 bits, e.g. 0xFE becomes -2, matching the signed bytes read
			// from the stream.
			this.bom[m] = (byte) bom[m];
		}

		this.name = name;
	}

	/**
	 * Retrieves the matching Encoding from the BOM
	 * @param bom
	 * @return empty if no matching encoding
	 */
	public static Optional<TextFileEncoding> find(byte[] bom) {
		for (TextFileEncoding enc : TextFileEncoding.values()) {
			if (enc.equalsBOM(bom)) return Optional.of(enc);
		}
		return Optional.empty();
	}
	
	private boolean equalsBOM(byte[] bom) {
		if (bom.length < this.bom.length) return false;
		
		for (int m=0; m<this.bom.length; m++) {
			if (bom[m] != this.bom[m]) return false;
		}
		
		return true;
	}
	
	/**
	 * Try to detect the encoding type from the BOM
	 * @param in
	 * @return
	 * @throws IOException
	 */
	public static Optional<TextFileEncoding> read(FileInputStream in) throws IOException {
		byte[] bom = new byte[4];
		
		int bomLen = in.read(bom);
		if (bomLen == -1) return Optional.empty();//empty stream
		
		// Trimming to the bytes actually read stops zero padding from matching: a 2-byte FF FE
		// file would otherwise pass as UTF-32LE.
		Optional<TextFileEncoding> enc = find(Arrays.copyOf(bom,bomLen));
		int encBomLen = enc.map((encoding) -> encoding.bom.length).orElse(0);
		// Rewinds to just past the BOM, or to 0 when none matched, so no content bytes are lost to
		// the 4-byte probe.
		in.getChannel().position(encBomLen);
		return enc;
	}
	
	public void writeBOM(OutputStream out) throws IOException {
		out.write(this.bom);
	}
	
	/**
	 * Build an encoding detecting reader from a FileInputStream.
	 * Falls back to UTF-8 if no BOM is detected
	 * @param fStream
	 * @return
	 * @throws IOException
	 */
	public static BufferedReader buildEncodeSafeReader(FileInputStream fStream) throws IOException {
		Optional<TextFileEncoding> enc = TextFileEncoding.read(fStream);
		String encoding = enc.map((encoding_) -> encoding_.name).orElse("UTF-8");
		
		return new BufferedReader(new InputStreamReader(fStream, encoding));
	}
}
