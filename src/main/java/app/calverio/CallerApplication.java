/*
 * Configures the process-wide ImageLoader singleton once, when the application starts, so every
 * later ImageLoader.getInstance() call uses these settings.
 */
package app.calverio;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

public class CallerApplication extends Application {
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    @Override
    public void onCreate() {
        super.onCreate();
        initImageLoader(getApplicationContext());
    }

    public void initImageLoader(Context context) {
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
        // Worker threads run at Thread.NORM_PRIORITY minus 2, that is priority 3.
        config.threadPriority(Thread.NORM_PRIORITY - 2);
        // Connect timeout 5000 ms, read timeout 20000 ms.
        config.imageDownloader(new BaseImageDownloader(getApplicationContext(), 5000, 20000));
        config.threadPoolSize(3);
        config.diskCache(new UnlimitedDiskCache(getCacheDir()));

        // Only one decoded size of each image is kept in the memory cache.
        config.denyCacheImageMultipleSizesInMemory();
        // Cached files are named by the MD5 hash of the image URI.
        config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
        config.diskCacheSize(100 * 1024 * 1024); // 100 MiB
        ImageLoader.getInstance().init(config.build());
    }
}
