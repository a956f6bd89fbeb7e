// Stand-in for the Umeng share/login SDK's image media (com.umeng.socialize.media.UMImage): an image
// from a file or from a drawable/mipmap resource; toBytes() reads it as the share would.
package com.umeng.socialize.media;

import android.content.Context;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class UMImage extends BaseMediaObject {
    private final Context context;
    private final File file;
    private final int resId;

    public UMImage(Context context, File file) {
        this.context = context;
        this.file = file;
        this.resId = 0;
    }

    public UMImage(Context context, int resId) {
        this.context = context;
        this.file = null;
        this.resId = resId;
    }

    public File getFile() {
        return file;
    }

    public int getResId() {
        return resId;
    }

    public byte[] toBytes() throws IOException {
        try (InputStream in = file != null
                ? new FileInputStream(file)
                : context.getResources().openRawResource(resId)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }
}
