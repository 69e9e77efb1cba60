/*
 * Builds an Image2 from a patch file. The file names a base image in its own directory, and its
 * remaining bytes overwrite that image's data from offset 37 before the image is decoded.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 先頭に書かれた名前のファイルを読み込み、37 バイト目以降を
 * 残りのデータで置き換えて Image2 を生成するローダー。
 */
public final class ResourceLoader2 {
	/** 指定されたパスから画像を読み込む */
	public static SpriteImage loadResource(String path) {
		try {
			InputStream inputstream = ResourceLoader.openResource(path);
			// Layout is one length byte, then the name bytes, then patch bytes up to the end of
			// the stream.
			int nameLength = inputstream.read();
			byte keys[] = new byte[nameLength];
			new DataInputStream(inputstream).readFully(keys);
			byte patch[] = readToEnd(inputstream);
			inputstream.close();
			String s = new String(keys);
			s = (new StringBuffer()).append(path.substring(0, path.lastIndexOf('/') + 1)).append(s).toString();
			inputstream = Runtime.getRuntime().getClass().getResourceAsStream(s);
			byte data[] = readToEnd(inputstream);
			inputstream.close();
			for(int k = 0; k < patch.length; k++)
				data[k + 37] = patch[k];

			return SpriteImage.load(new ByteArrayInputStream(data));
		} 
		catch(Throwable throwable) {
			// Any failure returns null.
			return null;
		}
	}

	/** Reads the stream up to its end, however its bytes arrive. */
	private static byte[] readToEnd(InputStream inputstream) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for(int b = inputstream.read(); b >= 0; b = inputstream.read())
			bytes.write(b);
		return bytes.toByteArray();
	}
}
