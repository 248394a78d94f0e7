/*
 * Loads images by URL in three tiers: the in-memory LRU cache, then the FileCache file for that
 * URL, then an HTTP download. The memory lookup runs on the caller's thread. On a miss, the file
 * read, download and decode run on a pool of three threads, and the result is posted back to the
 * main thread. The imageViews map records the last URL requested for each ImageView, so a view
 * recycled in a list ignores results from its older requests. A decoded download is written to the
 * file cache and memory cache, so later requests stop at an earlier tier.
 */
package com.valvalio.ec.unidesk.jt.utils.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.valvalio.ec.unidesk.jt.datastore.CommonApplication;
import com.valvalio.ec.unidesk.jt.datastore.Constants;
import com.valvalio.ec.unidesk.jt.utils.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 网络图片加载：内存缓存 -> 文件缓存（FileCache）-> 下载。
 * 下载和解码在后台线程，结果在主线程交给回调（没有回调时直接设置到ImageView）。
 */
public class ImageLoader {

    private static final String TAG = "ImageLoader";

    private static ImageLoader instance;

    /**
     * Keys are URLs. The size budget is counted in bytes, because sizeOf below returns each
     * bitmap's byte count.
     */
    private LruCache<String, Bitmap> memoryCache;

    private FileCache fileCache;

    private CommonApplication application = CommonApplication.getInstance();

    /**
     * At most three loads run at once, and further requests wait in the pool's queue.
     */
    private ExecutorService executorService = Executors.newFixedThreadPool(3);

    /**
     * Results are posted through this handler, so ImageView updates and callbacks always run on
     * the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * 每个ImageView最后一次请求的url，列表复用ImageView时丢弃旧请求的结果
     */
    private Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

    /**
     * 图片加载完成回调，bitmap 为 null 表示加载失败
     */
    public interface ImageLoaderCallback {
        void callback(Bitmap bitmap, ImageView imageView);
    }

    private ImageLoader() {
        // One eighth of the maximum heap: for example, a 256MB limit gives a cache budget of 32MB.
        int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 8);
        memoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Row bytes times height approximates the bitmap's pixel memory, so this value and
                // cacheSize are in the same unit.
                return value.getRowBytes() * value.getHeight();
            }
        };
        fileCache = new FileCache();
    }

    public static synchronized ImageLoader getInstance() {
        // 随应用实例创建(每个应用进程一个), 文件缓存在该应用的目录下
        if (instance == null || instance.application != CommonApplication.getInstance()) {
            instance = new ImageLoader();
        }
        return instance;
    }

    public void loadImage(String url, ImageView imageView) {
        loadImage(url, imageView, null);
    }

    public void loadImage(final String url, final ImageView imageView, final ImageLoaderCallback callback) {
        // The URL is recorded before the cache check, so even a memory hit makes any older pending
        // request for this view stale.
        imageViews.put(imageView, url);
        Bitmap bitmap = memoryCache.get(url);
        if (bitmap != null) {
            // A memory hit is delivered synchronously on the calling thread, not through the
            // handler.
            showImage(bitmap, imageView, callback);
            return;
        }
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                final Bitmap result = getBitmap(url);
                if (result != null) {
                    // Failed loads are not cached in memory, so every request for a failing URL
                    // tries the file cache and network again.
                    memoryCache.put(url, result);
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // ImageView 已被用于加载其它图片
                        if (!url.equals(imageViews.get(imageView))) {
                            return;
                        }
                        // A null result still reaches the callback, which signals failure. Without
                        // a callback, the view keeps its current image.
                        showImage(result, imageView, callback);
                    }
                });
            }
        });
    }

    private void showImage(Bitmap bitmap, ImageView imageView, ImageLoaderCallback callback) {
        if (callback != null) {
            callback.callback(bitmap, imageView);
        } else if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * 先读文件缓存，没有时下载并写入文件缓存
     */
    private Bitmap getBitmap(String url) {
        File f = fileCache.getFile(url);
        // A cached file that fails to decode falls through to a fresh download, which overwrites
        // that file.
        if (f.exists()) {
            Bitmap b = decodeFile(f);
            if (b != null) {
                return b;
            }
        }
        byte[] data = download(url);
        if (data == null) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap != null) {
            // Only bytes that decode successfully are written to disk, so a failed or non-image
            // response never enters the file cache.
            saveFile(f, data);
        }
        return bitmap;
    }

    private byte[] download(String url) {
        HttpURLConnection conn = null;
        InputStream is = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(Constants.getInstance().connTimeout);
            conn.setReadTimeout(Constants.getInstance().soTimeout);
            // Redirects are followed, but any final status other than 200 yields null without
            // reading the body.
            conn.setInstanceFollowRedirects(true);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "图片下载失败：" + url + " " + conn.getResponseCode());
                return null;
            }
            is = conn.getInputStream();
            // The whole body is buffered in memory, because the same bytes are both decoded and
            // written to the cache file.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int len;
            while ((len = is.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            return out.toByteArray();
        } catch (Exception e) {
            Log.e(TAG, "图片下载失败：" + url, e);
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private Bitmap decodeFile(File f) {
        FileInputStream in = null;
        try {
            in = new FileInputStream(f);
            // decodeStream returns null for data it cannot decode, and getBitmap treats that the
            // same as a missing file.
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 写文件缓存；外部存储不可写时只用内存缓存
     */
    private void saveFile(File f, byte[] data) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(f);
            out.write(data);
        } catch (IOException e) {
            // A failed write is only logged. The bitmap is still returned and cached in memory.
            Log.d(TAG, "图片缓存写入失败：" + f.getPath());
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 清除内存和文件中的图片缓存
     */
    public boolean clearCache() {
        memoryCache.evictAll();
        // Memory is always cleared, and the returned value reflects only whether the file cache
        // was cleared.
        return fileCache.clearCache();
    }
}
