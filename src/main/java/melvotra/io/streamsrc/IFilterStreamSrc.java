package melvotra.io.streamsrc;

/** A stream source that transforms the stream of another source. */
public interface IFilterStreamSrc extends IStreamSrc
{
	public IStreamSrc getBaseSource();
}
