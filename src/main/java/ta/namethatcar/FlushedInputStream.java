package ta.namethatcar;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/***
 * a network stream whose skip() may stop short: skips by reading where it does
 * so that BitmapFactory reads the whole image
 */
class FlushedInputStream extends FilterInputStream {
	public FlushedInputStream(InputStream in) {
		super(in);
	}

	@Override
	public long skip(long n) throws IOException {
		long skipped = 0;
		while (skipped < n) {
			long step = in.skip(n - skipped);
			if (step == 0) {
				if (read() == -1) break;
				step = 1;
			}
			skipped += step;
		}
		return skipped;
	}
}
