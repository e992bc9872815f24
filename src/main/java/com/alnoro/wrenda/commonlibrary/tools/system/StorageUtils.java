/*
 * File, directory and object-copy helpers. They delete a path, locate or create cache directories
 * on external storage, and duplicate Parcelable or Serializable objects through an in-memory round
 * trip. Each method is static and stands alone, with no shared state.
 */
package com.alnoro.wrenda.commonlibrary.tools.system;

import android.content.Context;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.alnoro.wrenda.commonlibrary.c.CountryUtils;
import com.alnoro.wrenda.commonlibrary.c.RegionUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class StorageUtils {
    /**
     * 删除文件
     *
     * @param filePath
     */
    public static void deleteFile(String filePath) {
        // Null paths and missing files are ignored, and the delete result and any exception are
        // discarded, so callers can't tell whether removal happened.
        if (filePath == null)
            return;
        try {
            File file = new File(filePath);
            if (file.exists())
                file.delete();
        } catch (Exception e) {

        }
    }

    /**
     * Get the app's cache path under the public Downloads directory, creating it if needed.
     *
     * @return cache path.
     */
    public static String getExternalAppCachePath() {
        File file;
        String externalStorePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        // The folder is created under the public Downloads directory on first use. Its path is
        // returned whatever mkdirs reports.
        file = new File(externalStorePath + File.separator + "freePrints");

        if (!file.exists())
            file.mkdirs();
        return file.getAbsolutePath();
    }

    public static boolean hasExternalCacheDir() {
        // Returns true, so getExternalCacheDir uses context.getExternalCacheDir().
        return true;
    }

    /**
     * 存储设备能否移除（sd卡，usb存储），如果是false，则代表内置存储
     */
    public static boolean isExternalStorageRemovable() {
        return Environment.isExternalStorageRemovable();
    }

    /**
     * 获取缓存的根路径
     */
    public static File getExternalCacheDir(Context context) {
        if (hasExternalCacheDir()) {
            // context.getExternalCacheDir() returns null when external storage is unavailable, so
            // callers must handle null.
            return context.getExternalCacheDir();
        } else {
            String cacheDir = "/Android/data/" + context.getPackageName()
                    + "/cache/" + (RegionUtils.isUS() ? "" : CountryUtils.getCountry() + "/");
            return new File(Environment.getExternalStorageDirectory().getPath() + cacheDir);
        }
    }

    public static <T extends Parcelable> T copy(final T source, final Parcelable.Creator<T> creator) {
        // Writes the source into a fresh Parcel and rewinds to position 0 so the creator reads
        // from the start. It builds a new instance, then recycles the parcel. The creator must
        // read fields in the order writeToParcel wrote them.
        Parcel parcel = Parcel.obtain();
        source.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        T result = creator.createFromParcel(parcel);
        parcel.recycle();
        return result;

    }

    /**
     * 利用序列化操作实现深拷贝
     */
    public static <T extends Serializable> T copySerializable(T obj) {
        // Deep copy through Java serialization: the whole object graph is written to a byte array
        // and read back as new objects. Every reachable class must be Serializable, and any
        // failure returns null after logging.
        T copyObj = null;
        ByteArrayOutputStream outputStream = null;
        ObjectOutputStream objectOutputStream = null;
        ByteArrayInputStream inputStream = null;
        ObjectInputStream objectInputStream = null;
        try {
            //写入字节流
            outputStream = new ByteArrayOutputStream();
            objectOutputStream = new ObjectOutputStream(outputStream);
            objectOutputStream.writeObject(obj);

            //生成字节数组
            byte[] bytes = outputStream.toByteArray();
            inputStream = new ByteArrayInputStream(bytes);
            objectInputStream = new ObjectInputStream(inputStream);
            // The unchecked cast holds because deserialization restores the input's own class.
            copyObj = (T) objectInputStream.readObject();

            //返回生成的新对象
            return copyObj;
        } catch (Exception e) {
            e.printStackTrace();
            //该对象所对应的类必须实现Serializable接口
            return null;
        } finally {
            //关闭各种流
            try {
                outputStream.close();
                objectOutputStream.close();
                inputStream.close();
                objectInputStream.close();
            } catch (Exception e) {
            }
        }
    }
}
