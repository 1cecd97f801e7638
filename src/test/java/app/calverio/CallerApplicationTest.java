/*
 * Checks that the test process creates the manifest's CallerApplication, whose start leaves the
 * ImageLoader singleton initialised with an unlimited disk cache.
 */
package app.calverio;

import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallerApplicationTest {
    @Test
    public void processStartConfiguresTheImageLoader() {
        // Robolectric creates the declared application before each test, so its onCreate has
        // already run here.
        assertTrue(RuntimeEnvironment.getApplication() instanceof CallerApplication);
        assertTrue(ImageLoader.getInstance().isInited());
        assertTrue(ImageLoader.getInstance().getDiskCache() instanceof UnlimitedDiskCache);
    }
}
