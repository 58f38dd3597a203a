/*
 * Builds an Android install intent for a downloaded update package, after checking that the path
 * resolves to a readable .apk file directly inside the app's files/updates directory. The file is
 * exposed through a FileProvider content URI, and read permission on that URI is granted through
 * the intent.
 */
package io.neko.oopzdiscord;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class ApkUpdates {
    public static Intent getApkInstallIntent(Context context, String str) throws IOException {
        Intrinsics.checkNotNullParameter(context, "context");
        // Canonicalizing resolves .. segments and symlinks, so a path such as updates/../x.apk is
        // judged by its real parent, not by its text.
        File canonicalFile = new File(str).getCanonicalFile();
        // Only APK files directly inside the app's "updates" directory may be installed.
        if (Intrinsics.areEqual(canonicalFile.getParentFile(), new File(context.getFilesDir(), "updates").getCanonicalFile())) {
            String name = canonicalFile.getName();
            Intrinsics.checkNotNullExpressionValue(name, "getName(...)");
            // The extension check is case-sensitive: a.APK, or a name with no dot (empty suffix),
            // falls through to the directory error below.
            if (StringsKt.substringAfterLast(name, '.', "").equals("apk")) {
                if (!canonicalFile.isFile() || !canonicalFile.canRead()) {
                    throw new IllegalArgumentException("更新安装包不存在或无法读取，请重新下载");
                }
                Uri uriForFile = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", canonicalFile);
                Intent addFlags = new Intent(Intent.ACTION_VIEW).setDataAndType(uriForFile, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Intrinsics.checkNotNullExpressionValue(addFlags, "addFlags(...)");
                // The URI is also set as clip data so the read grant flag covers it there too.
                addFlags.setClipData(ClipData.newRawUri("更新安装包", uriForFile));
                return addFlags;
            }
        }
        throw new IllegalArgumentException("更新安装包不在允许的目录，请重新下载");
    }
}
