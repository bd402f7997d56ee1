package melvotra.io.streamsrc;

import java.nio.ByteBuffer;

/** A stream source whose data is already in memory. */
public interface ILocalStreamSrc extends IStreamSrc
{
	/** @return the data itself (shared, not copied) */
	public ByteBuffer getLocalData();
}
