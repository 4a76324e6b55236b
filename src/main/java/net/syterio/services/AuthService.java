/*
 * Sets up jcifs SMB settings and keeps one shared NTLM credential, and also returns storage paths
 * on the device. Read userAuth after calling ProvideLoginCredentials.
 */
package net.syterio.services;

import android.os.Environment;

import java.io.File;

import jcifs.Config;
import jcifs.smb.NtlmPasswordAuthentication;

public class AuthService {


    /**
     * Stays null until a non-blank account and password are given, and is reset to null by a later
     * blank call.
     */
    public static NtlmPasswordAuthentication userAuth;

    public static void ProvideLoginCredentials(String account,String pass)
    {
        try {
            // These jcifs settings are global and are set again on every call.
            Config.setProperty( "jcifs.encoding", "Cp1252");
            Config.setProperty( "jcifs.smb.lmCompatibility", "3");
            Config.setProperty( "jcifs.netbios.hostname", "AndroidPhone");
            Config.registerSmbURLHandler();

            System.out.println("putting crediantials as " + "[" + account +":" + "****" + "]");

            // Inputs are trimmed first, so whitespace-only values count as missing.
            if (account==null || account.trim().length()==0 || pass==null || pass.trim().length()==0) {
                userAuth=null;
            }else
                userAuth = new NtlmPasswordAuthentication(null, account, pass);
        } catch (Exception e) {
            System.out.println("error ----" + e.getMessage());
            e.printStackTrace();
        }
    }

    public static String getSDCardPath()
    {
        File mountPath = new File("/mnt");
        File[] allMountPaths = mountPath.listFiles();
        // listFiles gives null when /mnt can't be listed, so the external storage path is used; an
        // empty /mnt still returns "/mnt".
        return allMountPaths==null? Environment.getExternalStorageDirectory().getPath() : "/mnt";
    }


    public static String getSDCardPathForTempStorage() {
        return Environment.getExternalStorageDirectory().getPath();
    }
}
