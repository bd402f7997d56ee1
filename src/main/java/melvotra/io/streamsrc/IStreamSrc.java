package melvotra.io.streamsrc;

import java.io.IOException;
import java.io.InputStream;

/** A source of a byte stream that can be opened (again) on demand. */
public interface IStreamSrc
{
	/** @return the number of bytes that {@link #open(int)} with the same options delivers */
	public long getSize(int streamOptions) throws IOException;

	/** @return a new stream over the data; the caller closes it */
	public InputStream open(int streamOptions) throws IOException;
}
