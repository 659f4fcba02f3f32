/*
 * Static helpers for two separate jobs: checking the active network through ConnectivityManager,
 * and plain file input and output. The network checks each query the system service on every call.
 * writeFileAsync appends text on its own thread and returns at once, while readFile reads on the
 * caller's thread.
 */
package com.prinevia.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

/**
 * network file utils class
 */
public final class NetworkFileUtils {

    public static boolean isNetworkConnected(Context context) {
        // The getSystemService result is used without a null check.
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // With no active network, getActiveNetworkInfo gives null, and that counts as not
        // connected.
        if (networkInfo != null) {
            return networkInfo.isConnectedOrConnecting();
        }
        return false;
    }

    public static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connManager.getActiveNetworkInfo();
    }
    
    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // The && short-circuits, so getType is reached only when isNetworkConnected has just found
        // an active network. The info checked here comes from a separate query.
        return (isNetworkConnected(context)) && (ConnectivityManager.TYPE_WIFI == info.getType());
    }

    /**
     * file write utils
     * @param content file content
     * @param filePath file to write
     */
    public static void writeFileAsync(final String content, final String filePath) {

        // A null or empty content or path does nothing, and no thread is started.
        if (!TextUtils.isEmpty(content) && !TextUtils.isEmpty(filePath)) {
            // Each call starts a new thread and gives the caller no completion signal. Failures
            // are only printed, never reported back.
            new Thread(){
                @Override
                public void run() {
                    File file = new File(filePath);

                    FileOutputStream fileOutputStream = null;
                    try {
                        // createNewFile just returns false when the file already exists, so an
                        // existing file is kept.
                        file.createNewFile();
                        // Append mode is used, so each call adds its text to the end of the file
                        // instead of replacing it.
                        fileOutputStream = new FileOutputStream(file, true);
                        // getBytes() encodes with the platform default charset.
                        fileOutputStream.write(content.getBytes());
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (null != fileOutputStream) {
                            try {
                                fileOutputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }.start();

        }

    }

    /**
     * Returns null when the path is missing or names a directory.
     */
    public static String readFile(final String filePath) throws IOException {


        File file = new File(filePath);
        if (file.exists() && !file.isDirectory()) {

            StringBuffer buffer = new StringBuffer();

            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader(file));
                String line = null;
                while ((line = reader.readLine()) != null) {
                    // readLine drops the line breaks, so the lines are joined with nothing between
                    // them. For example, a file holding "ab", a newline, then "cd" reads back as
                    // "abcd".
                    buffer.append(line);
                }
            } catch (IOException e1) {
                e1.printStackTrace();
                // The read error is rethrown as a new IOException that keeps only the original
                // message.
                throw new IOException(e1.getMessage());
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
            }


            return buffer.toString();
        } else {
            return null;
        }
    }
}
