/*
 * Builds Universal Image Loader configurations and runs every load through a private ImageLoader
 * subclass, creating a fresh loader per call and storing it in the static currentImageLoader,
 * which clearDiskCache later acts on. The getConfig methods pair a configuration whose disk cache
 * writes every download under one fixed file name with the path that name yields; the download
 * methods load with such a pair and hand that path back without waiting for the load. The show and
 * showFile methods read local files through a lazily built defaultConfig, which showFromWeb
 * replaces with a memory-caching configuration. Network reads go through CustomImageDownloader,
 * which adds headers and a bearer token to each connection.
 */
package com.sellelia.tipon.old.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import com.nostra13.universalimageloader.core.DefaultConfigurationFactory;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.sellelia.tipon.R;
import com.sellelia.tipon.old.application.GlobalApplication;
import com.sellelia.tipon.old.utils.ManageFolder;
import com.sellelia.tipon.old.utils.shared.PreferencesManager;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;
import java.util.concurrent.Executor;

public class DownloadImage {

    /*
    *                                   1MB =   1048576
    *                                   2MB =   2097152
    *                                   3MB =   3145728
    *                                   4MB =   4194304
    *                                   5MB =   5242880
    *                                   6MB =   6291456
    *                                   7MB =   7340032
    *                                  100MB= 104857600
    * */

    public static AnotherImageLoader currentImageLoader;

    /**
     * Every configuration below runs its loads on these two pools of five threads, first in first
     * out, so the loader that each call creates shares them instead of starting threads of its own.
     */
    private static final Executor taskExecutor = DefaultConfigurationFactory.createExecutor(5, Thread.NORM_PRIORITY - 2, QueueProcessingType.FIFO);
    private static final Executor cachedImagesExecutor = DefaultConfigurationFactory.createExecutor(5, Thread.NORM_PRIORITY - 2, QueueProcessingType.FIFO);

    /**
     * Timeouts in milliseconds (5 s to connect, 10 s to read) handed to every
     * CustomImageDownloader built here; BaseImageDownloader built without them keeps the library
     * defaults.
     */
    private int HTTP_CONNECTION_TIMEOUT = 5000;
    private int HTTP_READ_TIMEOUT = 10000;

    /**
     * Disk-only caching with no fade, shared by the three getConfig-style builders; RGB_565 keeps
     * decoded bitmaps at two bytes per pixel.
     */
    public static DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(false)
            .cacheOnDisk(true)
            .imageScaleType(ImageScaleType.EXACTLY)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .considerExifParams(true)
            .resetViewBeforeLoading(true)
            .showImageOnLoading(R.drawable.ic_img_load1)
            .build();

    /**
     * Same as displayOptions plus a 100 ms fade-in; only buildConfig uses it.
     */
    private static DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(false)
            .cacheOnDisk(true)
            .imageScaleType(ImageScaleType.EXACTLY)
            .considerExifParams(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .displayer(new FadeInBitmapDisplayer(100))
            .resetViewBeforeLoading(true)
            .showImageOnLoading(R.drawable.ic_img_load1)
            .build();

    /**
     * Caches neither in memory nor on disk, so each snap call fetches the image again over the
     * network.
     */
    private static DisplayImageOptions snapOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(false)
            .cacheOnDisk(false)
            .imageScaleType(ImageScaleType.EXACTLY)
            .considerExifParams(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .displayer(new FadeInBitmapDisplayer(100))
            .resetViewBeforeLoading(true)
            .showImageOnLoading(R.drawable.ic_img_load1)
            .build();

    /**
     * Memory-only caching, used by showFromWeb so web images are kept for the session but never
     * written to disk.
     */
    private static DisplayImageOptions temporalOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(false)
            .imageScaleType(ImageScaleType.EXACTLY)
            .considerExifParams(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .displayer(new FadeInBitmapDisplayer(100))
            .resetViewBeforeLoading(true)
            .showImageOnLoading(R.drawable.ic_img_load1)
            .build();

    /**
     * Optional listener, used only by download(url, imageConfig); null means that method loads
     * with no callbacks.
     */
    private ImageLoadingListener listener;
    /**
     * Null until buildConfig runs on the first show or showFile call; showFromWeb overwrites it,
     * after which later show and showFile calls on this instance use that memory-caching
     * configuration and its chosen downloader.
     */
    private ImageLoaderConfiguration defaultConfig;

    /**
     * Read on every network connection opened by CustomImageDownloader to fetch the bearer token.
     */
    private PreferencesManager preferencesManager = new PreferencesManager();

    /**
     * Clears the disk cache of whichever loader was created last, so its effect depends on the
     * configuration of the most recent load; before any load on any instance currentImageLoader is
     * null.
     */
    public static void clearDiskCache(){
        currentImageLoader.clearDiskCache();
    }

    /**
     * Builds a cache file name from an id, for example "42" gives "IMG-TIPON-42.jpg".
     */
    public String generator(String Id) {
        return "IMG-TIPON-" + Id + ".jpg";
    }

    /**
     * Loads into a 70x70 cropping target with no view, so the image only reaches the
     * configuration's disk cache and any listener, then returns the configured path while the load
     * may still be running.
     */
    public String download(String url, DownloadImageConfiguration imageConfig) {
        currentImageLoader = new AnotherImageLoader(imageConfig.getConfig());

        ImageSize targetSize = new ImageSize(70, 70);

        NonViewAware imageAware = new NonViewAware(targetSize, ViewScaleType.CROP);

        // The listener field is optional, so the call without a listener is used when none was
        // set.
        if (listener == null) {
            currentImageLoader.displayImage(url, imageAware);
        } else {
            currentImageLoader.displayImage(url, imageAware, listener);
        }

        return imageConfig.getPath();
    }

    /**
     * Same as the two-argument download, but the given listener is used and the listener field is
     * ignored.
     */
    public String download(String url, DownloadImageConfiguration imageConfig, ImageLoadingListener loadingListener) {
        currentImageLoader = new AnotherImageLoader(imageConfig.getConfig());

        ImageSize targetSize = new ImageSize(70, 70);

        NonViewAware imageAware = new NonViewAware(targetSize, ViewScaleType.CROP);

        currentImageLoader.displayImage(url, imageAware, loadingListener);


        return imageConfig.getPath();
    }

    /**
     * Loads straight into the view, so the view's size rather than 70x70 sets the decode size; the
     * returned path is where the configuration's disk cache writes the file.
     */
    public String download(String url, ImageView targetImageView, DownloadImageConfiguration imageConfig) {

        currentImageLoader = new AnotherImageLoader(imageConfig.getConfig());

        currentImageLoader.displayImage(url, targetImageView);

        return imageConfig.getPath();
    }

    public String download(String url, ImageView targetImageView, DownloadImageConfiguration imageConfig, ImageLoadingListener loadingListener) {

        currentImageLoader = new AnotherImageLoader(imageConfig.getConfig());

        currentImageLoader.displayImage(url, targetImageView, loadingListener);

        return imageConfig.getPath();
    }

    /**
     * Builds a new configuration on every call with snapOptions, so nothing from a previous snap
     * is reused from any cache.
     */
    public void snap(String url, ImageView targetImageView) {

        ImageLoaderConfiguration snapConfig = new ImageLoaderConfiguration.Builder(GlobalApplication.getInstance())
                .defaultDisplayImageOptions(snapOptions)
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .imageDownloader(new CustomImageDownloader(GlobalApplication.getInstance(), HTTP_CONNECTION_TIMEOUT, HTTP_READ_TIMEOUT))
                .taskExecutor(taskExecutor).taskExecutorForCachedImages(cachedImagesExecutor)
                .build();

        currentImageLoader = new AnotherImageLoader(snapConfig);

        currentImageLoader.displayImage(url, targetImageView);

    }

    /**
     * Same as snap(url, view), with callbacks reported to the given listener.
     */
    public void snap(String url, ImageView targetImageView, ImageLoadingListener loadingListener) {

        ImageLoaderConfiguration snapConfig = new ImageLoaderConfiguration.Builder(GlobalApplication.getInstance())
                .defaultDisplayImageOptions(snapOptions)
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .imageDownloader(new CustomImageDownloader(GlobalApplication.getInstance(), HTTP_CONNECTION_TIMEOUT, HTTP_READ_TIMEOUT))
                .taskExecutor(taskExecutor).taskExecutorForCachedImages(cachedImagesExecutor)
                .build();

        currentImageLoader = new AnotherImageLoader(snapConfig);

        currentImageLoader.displayImage(url, targetImageView, loadingListener);

    }

    public void show(String url, ImageView targetImageView) {

        // Builds the shared configuration only once per instance; later calls reuse it.
        if (defaultConfig == null) {
            buildConfig();
        }

        currentImageLoader = new AnotherImageLoader(defaultConfig);

        currentImageLoader.displayImage("file://" + ManageFolder.rootPath + url, targetImageView);
    }

    /**
     * Same as show(url, view), with callbacks reported to the given listener.
     */
    public void show(String url, ImageView targetImageView, ImageLoadingListener loadingListener) {

        if (defaultConfig == null) {
            buildConfig();
        }

        currentImageLoader = new AnotherImageLoader(defaultConfig);

        currentImageLoader.displayImage("file://" + ManageFolder.rootPath + url, targetImageView, loadingListener);
    }

    /**
     * Builds a throwaway configuration on each call that keeps images in memory only; the loader
     * is not stored in currentImageLoader, so clearDiskCache never reaches it.
     */
    public void showNormal(String url, ImageView targetImageView){

        // This local variable hides the defaultConfig field, which stays unchanged.
        ImageLoaderConfiguration defaultConfig = new ImageLoaderConfiguration.Builder(GlobalApplication.getInstance())
                .defaultDisplayImageOptions(new DisplayImageOptions.Builder()
                        .cacheInMemory(true)
                        .considerExifParams(true)
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .build())
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .taskExecutor(taskExecutor).taskExecutorForCachedImages(cachedImagesExecutor)
                .imageDownloader(new CustomImageDownloader(GlobalApplication.getInstance(), HTTP_CONNECTION_TIMEOUT, HTTP_READ_TIMEOUT))
                .build();

        AnotherImageLoader anotherImageLoader = new AnotherImageLoader(defaultConfig);

        anotherImageLoader.displayImage("file://" + ManageFolder.rootPath + url, targetImageView);

    }

    /**
     * Same as showNormal(url, view), with callbacks reported to the given listener.
     */
    public void showNormal(String url, ImageView targetImageView, ImageLoadingListener loadingListener){

        ImageLoaderConfiguration defaultConfig = new ImageLoaderConfiguration.Builder(GlobalApplication.getInstance())
                .defaultDisplayImageOptions(new DisplayImageOptions.Builder()
                        .cacheInMemory(true)
                        .considerExifParams(true)
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .build())
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .taskExecutor(taskExecutor).taskExecutorForCachedImages(cachedImagesExecutor)
                .imageDownloader(new CustomImageDownloader(GlobalApplication.getInstance(), HTTP_CONNECTION_TIMEOUT, HTTP_READ_TIMEOUT))
                .build();

        AnotherImageLoader anotherImageLoader = new AnotherImageLoader(defaultConfig);

        anotherImageLoader.displayImage("file://" + ManageFolder.rootPath + url, targetImageView, loadingListener);

    }

    /**
     * Loads a web URL into the view with memory-only caching; profile true picks a plain
     * downloader that sends neither the bearer token nor the custom timeouts.
     */
    public void showFromWeb(String url, ImageView targetImageView, boolean profile) {

        if (defaultConfig == null) {
            buildConfig();
        }

        ImageAware imageAware = new ImageViewAware(targetImageView, false);

        ImageDownloader imageDownloader = !profile ? new CustomImageDownloader(GlobalApplication.getInstance(), HTTP_CONNECTION_TIMEOUT, HTTP_READ_TIMEOUT)
                : new BaseImageDownloader(GlobalApplication.getInstance());

        // Replaces the shared defaultConfig field, so this downloader choice also applies to later
        // show and showFile calls on this instance.
        defaultConfig = new ImageLoaderConfiguration.Builder(GlobalApplication.getInstance())
                .defaultDisplayImageOptions(temporalOptions)
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .imageDownloader(imageDownloader)
                .taskExecutor(taskExecutor).taskExecutorForCachedImages(cachedImagesExecutor)
                .memoryCacheSize(5 * 1024 * 1024)
                .build();

        currentImageLoader = new AnotherImageLoader(defaultConfig);

        currentImageLoader.displayImage(url, imageAware);

    }

    public void showFile(String url, ImageView targetImageView) {

        if (defaultConfig == null) {
            buildConfig();
        }

        currentImageLoader = new AnotherImageLoader(defaultConfig);

        currentImageLoader.displayImage("file://" + url, targetImageView);

    }

    /**
     * Same as showFile(url, view), with callbacks reported to the given listener.
     */
    public void showFile(String url, ImageView targetImageView, ImageLoadingListener loadingListener) {

        if (defaultConfig == null) {
            buildConfig();
        }

        currentImageLoader = new AnotherImageLoader(defaultConfig);

        currentImageLoader.displayImage("file://" + url, targetImageView, loadingListener);

    }

    /**
     * Caches in a folder made by StorageUtils.getOwnCacheDirectory, which prefers external storage
     * and falls back to the app's cache directory.
     */
    public DownloadImageConfiguration getConfig(final String folderPath, final String fileName, boolean profile) {

        File cacheDir = StorageUtils.getOwnCacheDirectory(GlobalApplication.getInstance(), folderPath);

        // The main and reserve directories passed to UnlimitedDiskCache are the same folder.
        File cacheDirAux = StorageUtils.getOwnCacheDirectory(GlobalApplication.getInstance(), folderPath);

        ImageDownloader imageDownloader;

        // Profile images use the library's plain downloader; every other image goes through
        // CustomImageDownloader with the token header.
        if (profile) {
            imageDownloader = new BaseImageDownloader(GlobalApplication.getInstance());
        }else{
            imageDownloader = new CustomImageDownloader(GlobalApplication.getInstance(), HTTP_CONNECTION_TIMEOUT, HTTP_READ_TIMEOUT);
        }

        ImageLoaderConfiguration myConfig = new ImageLoaderConfiguration.Builder(GlobalApplication.getInstance())
                .defaultDisplayImageOptions(displayOptions)
                .imageDownloader(imageDownloader)
                .diskCache(new UnlimitedDiskCache(cacheDir, cacheDirAux, new FileNameGenerator() {
                    @Override
                    public String generate(String s) {
                        // Every URL maps to the same name, so each load with this configuration
                        // overwrites the same cached file.
                        return fileName;
                    }
                }))
                .taskExecutor(taskExecutor).taskExecutorForCachedImages(cachedImagesExecutor)
                .build();

        // The path is joined from the arguments, not from cacheDir, for example folderPath
        // "photos" and fileName "a.jpg" give "photos/a.jpg".
        DownloadImageConfiguration downloadImageConfiguration = new DownloadImageConfiguration(myConfig, folderPath + "/" + fileName);

        return downloadImageConfiguration;
    }

    /**
     * Like getConfig(folderPath, fileName, profile), but caches under a fixed folder in the app's
     * private cache directory and sets a 5MB memory cache.
     */
    public DownloadImageConfiguration getProfileConfig(final String folderPath, final String fileName, boolean profile) {

        File cacheDir = new File("/data/data/com.sellelia.tipon/cache/" + folderPath);

        File cacheDirAux = new File("/data/data/com.sellelia.tipon/cache/" + folderPath);

        ImageDownloader imageDownloader;

        if (profile) {
            imageDownloader = new BaseImageDownloader(GlobalApplication.getInstance());
        }else{
            imageDownloader = new CustomImageDownloader(GlobalApplication.getInstance(), HTTP_CONNECTION_TIMEOUT, HTTP_READ_TIMEOUT);
        }

        ImageLoaderConfiguration myConfig = new ImageLoaderConfiguration.Builder(GlobalApplication.getInstance())
                .defaultDisplayImageOptions(displayOptions)
                .imageDownloader(imageDownloader)
                .memoryCacheSize(5 * 1024 * 1024)
                .diskCache(new UnlimitedDiskCache(cacheDir, cacheDirAux, new FileNameGenerator() {
                    @Override
                    public String generate(String s) {
                        return fileName;
                    }
                }))
                .taskExecutor(taskExecutor).taskExecutorForCachedImages(cachedImagesExecutor)
                .build();

        DownloadImageConfiguration downloadImageConfiguration = new DownloadImageConfiguration(myConfig, folderPath + "/" + fileName);

        return downloadImageConfiguration;
    }

    /**
     * Caches the image at exactly the given path, for example "/a/b/c.jpg" uses "/a/b" as the
     * cache folder and "c.jpg" as the file name, and returns the path unchanged.
     */
    public DownloadImageConfiguration getConfig(String path, boolean profile) {
        File instance = new File(path);

        // Resolving to an absolute file first gives a relative path a parent folder to cache into.
        String folderPath = instance.getAbsoluteFile().getParentFile().getAbsolutePath();

        File cacheDir = new File(folderPath);

        File cacheDirAux = new File(folderPath);

        ImageDownloader imageDownloader;

        if (profile) {
            imageDownloader = new BaseImageDownloader(GlobalApplication.getInstance());
        }else{
            imageDownloader = new CustomImageDownloader(GlobalApplication.getInstance(), HTTP_CONNECTION_TIMEOUT, HTTP_READ_TIMEOUT);
        }

        ImageLoaderConfiguration myConfig = new ImageLoaderConfiguration.Builder(GlobalApplication.getInstance())
                .defaultDisplayImageOptions(displayOptions)
                .imageDownloader(imageDownloader)
                .diskCache(new UnlimitedDiskCache(cacheDir, cacheDirAux, new FileNameGenerator() {
                    @Override
                    public String generate(String s) {
                        // Returns the file name of the path given, for every URL.
                        return instance.getName();
                    }
                }))
                .taskExecutor(taskExecutor).taskExecutorForCachedImages(cachedImagesExecutor)
                .build();

        DownloadImageConfiguration downloadImageConfiguration = new DownloadImageConfiguration(myConfig, path);

        return downloadImageConfiguration;
    }

    /**
     * Only download(url, imageConfig) reads this listener.
     */
    public void setListener(ImageLoadingListener listener) {
        this.listener = listener;
    }

    /**
     * Shared configuration for show and showFile, with the fade-in options and a 10 * 1024 * 1024
     * = 10485760 byte memory cache.
     */
    private void buildConfig() {

        defaultConfig = new ImageLoaderConfiguration.Builder(GlobalApplication.getInstance())
                .defaultDisplayImageOptions(defaultOptions)
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .imageDownloader(new CustomImageDownloader(GlobalApplication.getInstance(), HTTP_CONNECTION_TIMEOUT, HTTP_READ_TIMEOUT))
                .taskExecutor(taskExecutor).taskExecutorForCachedImages(cachedImagesExecutor)
                .memoryCacheSize(10 * 1024 * 1024)
                .build();
    }

    /**
     * Inner rather than static so each connection can read the outer instance's
     * preferencesManager.
     */
    private class CustomImageDownloader extends BaseImageDownloader {

        public CustomImageDownloader(Context context) {
            super(context);
        }

        public CustomImageDownloader(Context context, int connectTimeout, int readTimeout) {
            super(context, connectTimeout, readTimeout);
        }

        @Override
        protected HttpURLConnection createConnection(String url, Object extra) throws IOException {
            HttpURLConnection conn = super.createConnection(url, extra);
            // The extra object is the loader's download extra; only a Map of header names to
            // values works here, and null means no extra headers.
            Map<String, String> headers = (Map<String, String>) extra;

            if (headers != null) {
                // Add all custom headers
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
            }

            // Set after the custom headers, so it replaces any Authorization header supplied in
            // extra.
            conn.setRequestProperty("Authorization", "Bearer " + preferencesManager.getDeprecatedToken());

            return conn;
        }
    }

    /**
     * Lets this class create many independent loaders, each initialised with its own
     * configuration, instead of the single shared ImageLoader instance.
     */
    private class AnotherImageLoader extends ImageLoader {
        AnotherImageLoader(ImageLoaderConfiguration configuration) {
            init(configuration);
        }
    }

    /**
     * Pairs a loader configuration with the path its disk cache is set up to write to; built only
     * by the getConfig methods.
     */
    public class DownloadImageConfiguration {

        private ImageLoaderConfiguration config;
        private String path;

        public DownloadImageConfiguration(ImageLoaderConfiguration configuration, String imgPath) {
            this.config = configuration;
            this.path = imgPath;
        }

        public ImageLoaderConfiguration getConfig() {
            return config;
        }

        public String getPath() {
            return path;
        }
    }
}
