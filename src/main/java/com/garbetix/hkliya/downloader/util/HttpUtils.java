package com.garbetix.hkliya.downloader.util;

import android.util.Log;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class HttpUtils {

    /**
     * 根据URL获取输入流
     * 
     * @param address [请求地址]
     * @return 输入流,获取不到返回null
     */
    public static InputStream getInputStream(String address) {
        try {
            URL url = new URL(address);
            URLConnection uc = url.openConnection();
            return uc.getInputStream();
        } catch (Exception ex) {
            Log.w("downloader", "connect fail![" + address + "]");
            return null;
        }
    }
    
    public static String converUnicode(String s) {
        StringBuffer sb = new StringBuffer();
        if (s != null && !s.equalsIgnoreCase("")){
            // Each ';'-separated piece is parsed as a decimal code after removing "&#":
            // "&#65;&#66;" gives "AB". A non-numeric piece throws NumberFormatException, and the
            // char cast keeps only the low 16 bits.
            String[] sa = s.split(";");
            for (int i = 0; i < sa.length; i++){
                //处理类似这样的特殊字符串：&#21185;&#24773;&#20511;&#21602;
                int charCode = Integer.parseInt(sa[i].replace("&#", "")); //将每个10进制数值转换成字符
                sb.append((char) charCode);
            }
            return sb.toString();
        } else {
            return ""; 
        }
    }
}
