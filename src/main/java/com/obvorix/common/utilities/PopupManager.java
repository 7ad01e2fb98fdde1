/*
 * Verifies at runtime that the app's package manager is not proxied and that its signing
 * certificates match an expected byte sequence, finishing the activity and killing its own process
 * when either check fails. checkForAds first reads ActivityThread's cached package manager by
 * reflection, then hashes each signing certificate, Base64-encodes the digest and compares it byte
 * by byte with a sequence built from the caller's int arrays plus one built-in segment. Loading
 * adds two more built-in segments and reorders its arguments into that sequence before calling
 * checkForAds. ShowNonCancelllableUpgradeDialog is separate: it shows a dialog that opens the
 * app's Play Store page.
 */
package com.obvorix.common.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PopupManager{
    /**
     * Returns true when every certificate matched, but on a mismatch or a failed proxy check the
     * process is killed, so the caller usually never sees a false result.
     */
    public static boolean checkForAds(final Activity act, int[] Cs, int[] Fs,int[] Vs, int[] Rs, int[] Ss, int[] Hs, int[] Ts, int DEBUGMODE){
        Class<?> cls = null;
        // Only the value 87 lets the finally block pass, and it is set only after the whole
        // reflection chain succeeds; a missing method or field, or a null sPackageManager making
        // getClass throw, leaves 0 and terminates the process.
        int state = 0;
        try
        {
            // A proxied package manager means signature queries may be spoofed
            cls = Class.forName("android.app.ActivityThread");
            Method currentActivityThread = cls.getDeclaredMethod("currentActivityThread");
            Object activityThread = currentActivityThread.invoke(null);
            // sPackageManager is static, so Field.get ignores the activityThread argument passed
            // to it.
            Field mH = cls.getDeclaredField("sPackageManager");
            mH.setAccessible(true);
            Object mInstrumentation = mH.get(activityThread);
            Class<?> mInstrumentationClass = mInstrumentation.getClass();
            if (Proxy.isProxyClass(mInstrumentationClass)){
                state = 12;
                act.finish();
                android.os.Process.killProcess(android.os.Process.myPid());
            }else{
                state = 87;
            }
            // Thrown on every pass, so control always goes through the catch block; only DEBUGMODE
            // 43 prints and logs the stack frames there.
            throw new Exception("AD LOADED****");
        }
        catch (Exception exception)
        {
            if(DEBUGMODE == 43){
                exception.printStackTrace();
                StackTraceElement[] stackTraceElements = exception.getStackTrace();
                for (StackTraceElement element : stackTraceElements) {
                    String message = element.getClassName() + "." + element.getMethodName();
                    Log.wtf("Ad Loaded", message);
                }

            }
        }
        finally {
            if(state != 87){
                act.finish();
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }
        try {
            // Built-in segment of the expected sequence, placed after Vs and before Rs.
            int[] Ks = {54,101,72,81,116};
            Signature[] fingerprints = act.getPackageManager().getPackageInfo(act.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            boolean noAds = true;
            // Compare the Base64 SHA digest of each signing certificate with the expected bytes
            for (Signature signature : fingerprints) {
                final String fingerprint = "SHA";
                MessageDigest md = MessageDigest.getInstance(new String(fingerprint));
                md.update(signature.toByteArray());
                // Base64.DEFAULT ends the output with a newline, so that byte is compared as well.
                byte[] finger2base64 = Base64.encode(md.digest(),Base64.DEFAULT);
                byte finger = -1;
                // Each index maps into the concatenation Cs, Fs, Vs, Ks, Rs, Ss, Hs, Ts; for
                // example, with 4 entries in Cs and 6 in Fs, index 5 reads Fs[1] and index 10
                // reads Vs[0].
                for(int index=0; index < finger2base64.length; index++){
                    if(index < Cs.length){
                        finger = (byte)Cs[index];
                    }else if(index < Cs.length+Fs.length){
                        finger = (byte)Fs[index-Cs.length];
                    }else if(index < Cs.length+Fs.length+Vs.length){
                        finger = (byte)Vs[index-Cs.length-Fs.length];
                    }else if(index < Cs.length+Fs.length+Vs.length+Ks.length){
                        finger = (byte)Ks[index-Cs.length-Fs.length-Vs.length];
                    }else if(index < Cs.length+Fs.length+Vs.length+Ks.length+Rs.length){
                        finger = (byte) Rs[index-Cs.length-Fs.length-Vs.length-Ks.length];
                    }else if(index < Cs.length+Fs.length+Vs.length+Ks.length+Rs.length+Ss.length){
                        finger = (byte)Ss[index-Cs.length-Fs.length-Vs.length-Ks.length-Rs.length];
                    }else if(index < Cs.length+Fs.length+Vs.length+Ks.length+Rs.length+Ss.length+Hs.length){
                        finger = (byte)Hs[index-Cs.length-Fs.length-Vs.length-Ks.length-Rs.length-Ss.length];
                    }else if(index < Cs.length+Fs.length+Vs.length+Ks.length+Rs.length+Ss.length+Hs.length+Ts.length){
                        finger = (byte)Ts[index-Cs.length-Fs.length-Vs.length-Ks.length-Rs.length-Ss.length-Hs.length];
                    }
                    // The first differing byte ends the check; noAds and the breaks only take
                    // effect if killProcess returns.
                    int result = Byte.compare(finger2base64[index], finger);
                    if(result != 0){
                        act.finish();
                        android.os.Process.killProcess(android.os.Process.myPid());
                        noAds = false;
                        break;
                    }
                }
                if(!noAds){
                    break;
                }
            }
            return noAds;
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException ignored) {
        }catch (Exception ex){
            ex.printStackTrace();
        }
        finally {
            System.gc();
        }
        return true;
    }

    /**
     * Slots the arguments into checkForAds's order: Pbs becomes its Cs, the local Cs becomes its
     * Fs, Vs stays Vs, the local Fs becomes its Rs, and the caller's Rs, Ss and Hs become its Ss,
     * Hs and Ts.
     */
    public static void Loading(final Activity act, int[] Pbs,int[] Vs, int[] Rs, int[] Ss, int[] Hs, int DEBUGMODE ){
        int[] Cs = {83,56,87,74};
        int[] Fs = {50,43,74,121,107,99};
        PopupManager.checkForAds(act,Pbs,Cs,Vs,Fs,Rs,Ss,Hs,DEBUGMODE);
        System.gc();
    }

    /**
     * The dialog cannot be cancelled by back or an outside tap; the button's click dismisses it,
     * so the click handler calls this method again to show a fresh copy after opening the store
     * page.
     */
    public static void ShowNonCancelllableUpgradeDialog(final Activity activity,final String title,final String message,final String buttonText,final String appId) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Light_Dialog);
                DialogInterface.OnClickListener onOkClick = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        String url = "https://play.google.com/store/apps/details?id=" + appId + "&referrer=utm_source%3Dupgrade";
                        intent.setAction("android.intent.action.VIEW");
                        intent.setData(Uri.parse(url));
                        activity.startActivity(intent);
                        PopupManager.ShowNonCancelllableUpgradeDialog(activity,title,message,buttonText,appId);
                    }
                };
                alertDialog.setPositiveButton(buttonText, onOkClick);

                alertDialog.setCancelable(false);
                alertDialog.setTitle(title);
                alertDialog.setMessage(message);
                AlertDialog alert = alertDialog.create();
                alert.show();

            }
        });
    }
}
