/*
 * Fetches a JSON list of MediaEntry objects from a remote URL and then downloads the files it
 * refers to, all through one shared OkHttp client. fetchFolder sends the last stored version in a
 * MUSIC-VERSION header, caches non-empty bodies and the returned version in the engine's
 * SharedPreferences, and reuses the cached list when the body is "[]". downloadMissing then
 * checks, for each entry, whether the file named by its title already sits in the folder image
 * directory with an MD5 equal to its uri field; if not, it fetches the file from the URL in its
 * genre field and records the saved path in preferences.
 */
package com.lormetia.music.net;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lormetia.music.model.MediaEntry;
import com.lormetia.music.MusicEngine;
import com.lormetia.music.utils.Constants;
import com.lormetia.music.utils.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionPool;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class RemoteFolderClient {

    private OkHttpClient client;
    /**
     * Built on first use under a lock on the class and shared by every request afterwards; each
     * timeout is 10 seconds.
     */
    private OkHttpClient getClient() {
        if (client == null) {
            synchronized (RemoteFolderClient.class) {
                if (client == null) {
                    Dispatcher dispatcher = new Dispatcher();
                    // At most 3 requests run at once; others, such as the rest of a download
                    // batch, wait in the dispatcher's queue.
                    dispatcher.setMaxRequests(3);

                    client = new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS)
                            .writeTimeout(10, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS)
                            .retryOnConnectionFailure(true).connectionPool(new ConnectionPool())
                            .dispatcher(dispatcher)
                            .build();
                }
            }
        }

        return client;
    }

    public void fetchFolder(final ResultCallback<ArrayList<MediaEntry>> callback) {
        // The system property music.folder.url overrides the default endpoint.
        String url = System.getProperty("music.folder.url", "http://api.music-service.example/music-folder");
        String version = MusicEngine.getInstance().getPreferences().getString("KEY_REMOTE_FOLDER_VERSION", null);
        Request.Builder builder = new Request.Builder();
        builder.url(url).get();
        // No version is stored before the first successful fetch, so that request goes out without
        // the header.
        if (!TextUtils.isEmpty(version)) {
            builder.addHeader("MUSIC-VERSION", version);
        }
        // enqueue returns at once; both callback methods run on OkHttp's worker threads, not the
        // caller's.
        getClient().newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.log("NetUtils", "onFailure:e:" + e);
                if (callback != null) {
                    callback.onError(call, e);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Logger.log("NetUtils", "onResponse:response:" + response);
                ArrayList<MediaEntry> list = null;
                try {
                    if (callback != null) {
                        // A non-2xx status is reported through onError with a null exception.
                        if (response != null && response.isSuccessful()) {
                            SharedPreferences preferences = MusicEngine.getInstance().getPreferences();
                            // May be null when the response lacks this header; storing null below
                            // removes the saved version, so the next fetch sends no header.
                            String newVersion = response.header("MUSIC-VERSION");
                            // The body can be read only once, so the whole text is kept here for
                            // both the empty check and parsing.
                            String jsonString = response.body().string();
                            Gson gson = new Gson();
                            Type type = new TypeToken<ArrayList<MediaEntry>>() {
                            }.getType();
                            // An empty list means nothing changed: fall back to the cached copy
                            if ("[]".equals(jsonString)) {
                                // The cached text is the last non-empty body saved below; with
                                // none saved, list stays null and onSuccess receives null.
                                String oldString = preferences.getString(Constants.remoteFolderKey, null);
                                if (!TextUtils.isEmpty(oldString)) {
                                    list = gson.fromJson(oldString, type);
                                }
                            } else {
                                // The body is cached before parsing, so a parse failure reaches
                                // onError with the new body already stored but the version
                                // unchanged.
                                preferences.edit().putString(Constants.remoteFolderKey, jsonString).apply();
                                list = gson.fromJson(jsonString, type);
                            }
                            // Stored only once the list was read and parsed, so a failed read asks again.
                            preferences.edit().putString("KEY_REMOTE_FOLDER_VERSION", newVersion).apply();
                            callback.onSuccess(list, call, response);
                        } else {
                            callback.onError(call, null);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onError(call, e);
                } finally {
                    if (response != null) {
                        // The response is closed on every path, including after the callback
                        // threw.
                        response.close();
                    }
                }
            }
        });
    }

    /**
     * Carries the target file name into each download's callback; because the base methods are
     * empty, a failed download request is ignored.
     */
    public class FileCallback implements Callback {
        protected String fileName;
        public FileCallback(String fn) {
            fileName = fn;
        };
        @Override
        public void onFailure(Call call, IOException e) {
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {

        }
    };

    public void downloadMissing(ArrayList<MediaEntry> list) {
        if (list == null || list.size() == 0)
            return;

        for (int i = 0; i < list.size(); i++) {
            MediaEntry entry = list.get(i);
            String refUrl = entry.genre;
            String fileName = entry.title;
            // A download starts only when the local file is missing or its hash differs from the
            // entry's uri field, and the entry has a non-empty genre URL.
            if (!matchesChecksum(fileName, entry.uri) && !TextUtils.isEmpty(refUrl)) {
                Request request = new Request.Builder().url(refUrl).get().build();
                // One asynchronous request per entry; all of them share the client's limit of 3
                // concurrent requests.
                getClient().newCall(request).enqueue(new FileCallback(fileName) {
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        InputStream is = null;
                        byte[] buf = new byte[1024];
                        int len = 0;
                        FileOutputStream out = null;
                        try {
                            // An unsuccessful status writes and records nothing.
                            if (response.isSuccessful()) {
                                is = response.body().byteStream();
                                if (is != null) {
                                    File dir = MusicEngine.getInstance().getFolderImageDir();
                                    if (!dir.exists()) {
                                        dir.mkdirs();
                                    }

                                    File file = new File(dir, fileName);
                                    // A title that resolves outside the directory, such as
                                    // "../x.png", is rejected before any file is touched.
                                    if (!isInsideDir(dir, file)) {
                                        return;
                                    }
                                    if (file.exists()) {
                                        // An existing file is removed first, so the new body
                                        // replaces it completely.
                                        file.delete();
                                    }
                                    out = new FileOutputStream(file);
                                    while ((len = is.read(buf)) != -1) {
                                        out.write(buf, 0, len);
                                    }
                                    out.flush();

                                    // The path is saved under Constants.prefixFolderKey plus the
                                    // file name only after the whole body was copied, so an
                                    // IOException mid-copy leaves that key unchanged.
                                    MusicEngine.getInstance().getPreferences().edit().putString(Constants.prefixFolderKey + fileName, file.getAbsolutePath()).apply();
                                }
                            }

                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            if (is != null) {
                                is.close();
                            }

                            if (out != null) {
                                out.close();
                            }
                            response.close();
                        }
                    }
                });
            }
        }
    }

    private boolean matchesChecksum(String fileName, String expectedMd5) {
        // True only when the directory exists, the file lies inside it, exists and is not a
        // directory, and its MD5 equals a non-null expected value.
        boolean match = false;
        File dir = MusicEngine.getInstance().getFolderImageDir();
        if (!dir.exists()) {
            return match;
        }
        try {
            File file = new File(dir, fileName);
            if (!isInsideDir(dir, file) || !file.exists() || file.isDirectory()) {
                return match;
            }
            String md5 = md5(file);
            if (expectedMd5 != null && expectedMd5.equals(md5)) {
                match = true;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return match;
    }

    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            // The separator is added so a sibling such as .../img2/a does not pass as inside
            // .../img by plain prefix; canonical paths also resolve ".." and symbolic links.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return file.getCanonicalPath().startsWith(prefix);
        } catch (IOException e) {
            e.printStackTrace();
            // A path that cannot be resolved counts as outside.
            return false;
        }
    }

    public String md5(File file) throws FileNotFoundException{
        StringBuilder sb = new StringBuilder();
        final long M1 = 1024*1024;
        FileInputStream fins = null;
        try{
            fins = new FileInputStream(file);
            MessageDigest messagedigest = MessageDigest.getInstance("MD5");
            long len = file.length();
            long tailLength = len % M1;
            // E.g. a 2.5 MiB file gives chunkCount 2 and tailLength 524288, so the loop maps [0, 1
            // MiB) and [1 MiB, 2 MiB) and the tail maps the last 524288 bytes from offset 2 MiB;
            // an empty file maps nothing and hashes zero bytes.
            long chunkCount = len / M1;
            // Hash the file in memory-mapped chunks of 1 MB
            for (int i = 0; i < chunkCount; i++) {
                MappedByteBuffer buffer = fins.getChannel().map(FileChannel.MapMode.READ_ONLY, M1 * i, M1);
                messagedigest.update(buffer);
            }

            if (tailLength != 0) {
                MappedByteBuffer buffer = fins.getChannel().map(FileChannel.MapMode.READ_ONLY, M1 * chunkCount, tailLength);
                messagedigest.update(buffer);
            }
            byte[] digest = messagedigest.digest();
            for (int i = 0; i < digest.length; i++) {
                // Masking with 0xFF treats the byte as unsigned, and the zero pad keeps two digits
                // per byte, e.g. 0x0A becomes "0a", giving 32 lowercase hex characters.
                String s = Integer.toHexString(digest[i] & 0xFF);
                if(s.length() < 2) sb.append(0);
                sb.append(s);
            }
        }catch(Exception e){
            // Failures are only printed; hex digits are appended only after the digest, so a
            // failure before it leaves the result without any.
            e.printStackTrace();
        }finally{
            if(fins != null){
                try {
                    fins.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return sb.toString();
    }

    /**
     * onSuccess can receive a null list when the server sent "[]" and nothing was cached, and
     * onError can receive a null exception for an unsuccessful status.
     */
    public interface ResultCallback<T> {

        /**
         * 请求成功
         */
        void onSuccess(T result, Call call, Response response);

        /**
         * 请求失败
         */
        void onError(Call call, Exception e);

    }
}
