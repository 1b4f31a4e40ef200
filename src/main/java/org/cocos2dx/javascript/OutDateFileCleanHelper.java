/*
 * Clears downloaded script and resource files after the installed app version changes, and tracks
 * a one-time first-launch flag. Both checks read and write key/value rows through SQLiteRunner.
 * The stored version code is compared with the package's, and on a mismatch or a first run the new
 * code is saved and the src, res and manifest files under the app files directory are removed.
 */
package org.cocos2dx.javascript;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;

import java.io.File;

public class OutDateFileCleanHelper {

    public static void checkVersion(Context ctx){
        try{
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);

            SQLiteRunner runner = new SQLiteRunner(ctx);
            // SQLiteRunner.get returns an empty string, not null, for a missing key. On a first
            // run "" does not end with a version code such as "7", so the code is stored and the
            // cache is cleaned.
            String curVerCode = runner.get("versionCode");
            String strPiVerCode = String.valueOf(pi.versionCode);
            if( curVerCode != null ){
                // The stored code counts as unchanged when its text ends with the current one.
                if (curVerCode.endsWith(strPiVerCode) == false){
                    runner.add("versionCode", strPiVerCode);

                    cleanCache(ctx);
                }
            }else{
                runner.add("versionCode", strPiVerCode);

                cleanCache(ctx);
            }
            runner.close();
        }catch(Exception e){
            Log.e("OutDateFileCleanHelper", "exception", e);
        }
    }

    /**
     * Returns true the first time it is called and false afterwards, because the first call stores
     * "isNewer" = "true". Any exception also gives true.
     */
    public static boolean getIsNewner(Context ctx) {
        try{
            ctx.getPackageManager();
            SQLiteRunner runner = new SQLiteRunner(ctx);
            String isNewer = runner.get("isNewer");
            if (isNewer != null ) {
                // A missing key reads as "", which does not end with "true", so this branch stores
                // the flag and reports the first launch.
                if (isNewer.endsWith("true") == false){
                    runner.add("isNewer", "true");
                    runner.close();
                    return true;
                }else {
                    runner.close();
                    return false;
                }
            }else {
                runner.add("isNewer", "true");
                runner.close();
                return true;
            }

        }catch(Exception e){
        }

        return true;
    }

    /**
     * 删除缓存数据
     */
    public static void cleanCache(Context ctx){
        File file = ctx.getFilesDir();
        if( file.exists() ){
            String basePath = file.getPath();
            Log.d("OutDateFileCleanHelper", "basePath::" + basePath);

            deleteFile(new File(basePath + "/src/"));
            deleteFile(new File(basePath + "/res/"));
            deleteFile(new File(basePath + "/version.manifest"));
            deleteFile(new File(basePath + "/project.manifest"));
        }
    }

    /**
     * Removes depth first: each child goes before its directory, since a directory must be empty
     * to delete.
     */
    public static void deleteFile(File file) {
        if (file.exists()) {//判断文件是否存在
            if (file.isFile()) {//判断是否是文件
                file.delete();//删除文件
            } else {//否则视为目录
                for (String name : file.list()) {
                    deleteFile(new File(file.getAbsolutePath() + "/" + name));//把每个文件用这个方法进行迭代
                }

                file.delete();
            }
        }
    }
}
