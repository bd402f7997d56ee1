package melvotra.io.streamsrc;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Stream source over data held in memory in a byte buffer (from its position to its limit).
 */
public class ByteBufferStreamSrc implements ILocalStreamSrc {
	private final ByteBuffer d_data;

	public ByteBufferStreamSrc(ByteBuffer data) {
		d_data = data;
	}

	@Override
	public ByteBuffer getLocalData() {
		return d_data.duplicate().order(d_data.order());
	}

	@Override
	public long getSize(int streamOptions) {
		return d_data.remaining();
	}

	@Override
	public InputStream open(int streamOptions) {
		ByteBuffer buf = getLocalData();
		return new InputStream() {
			@Override
			public int read() {
				return buf.hasRemaining() ? buf.get() & 0xFF : -1;
			}

			@Override
			public int read(byte[] b, int off, int len) {
				if (!buf.hasRemaining())
					return -1;
				int n = Math.min(len, buf.remaining());
				buf.get(b, off, n);
				return n;
			}
		};
	}
}
