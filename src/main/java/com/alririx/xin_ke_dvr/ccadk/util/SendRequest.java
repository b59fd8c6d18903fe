/*
 * Builds and queues HTTP requests for a device at one fixed local address, where each command is a
 * query carrying custom=1, a numeric cmd and at most one argument, either an int par or a string
 * str. Each method asks the CCKit singleton to create a request, may set connect and read timeouts
 * in milliseconds, adds the parameters, and then hands the request, the caller's what value and
 * the listener to CCKit.addRequest. The methods keep no state of their own, so they may be called
 * in any order, and replies reach the listener rather than the caller.
 */
package com.alririx.xin_ke_dvr.ccadk.util;

import com.alririx.xin_ke_dvr.CCkit.cckit.CCKit;
import com.alririx.xin_ke_dvr.CCkit.util.CCLog;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.OnResponseListener;
import com.yanzhenjie.nohttp.rest.Request;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class SendRequest {
    /**
     * Sends a bare command with no argument, keeping whatever timeouts CCKit gives a new request.
     */
    public static void sendRequest(int what,int cmd, OnResponseListener listener){
        Request request = CCKit.getInstance().createRequest("http://192.168.1.254/?");
        request.add("custom", "1")
                .add("cmd", cmd);
        CCKit.getInstance().addRequest(what,request,listener);
    }


    /**
     * Adds the int argument as par, so the query holds custom=1, cmd and par together.
     */
    public static void sendRequestWithPar(int what,int cmd,int par, OnResponseListener listener){
        Request request = CCKit.getInstance().createRequest("http://192.168.1.254/?");
        request.add("custom", "1")
                .add("cmd", cmd)
                .add("par",par);
        CCKit.getInstance().addRequest(what,request,listener);
    }


    /**
     * The string argument goes out as str, unchanged by this method.
     */
    public static void sendRequestWithStr(int what,int cmd,String s, OnResponseListener listener){
        Request request = CCKit.getInstance().createRequest("http://192.168.1.254/?");
        request.add("custom", "1")
                .add("cmd", cmd)
                .add("str",s);
        CCKit.getInstance().addRequest(what,request,listener);
    }

    /**
     * Builds the same query as the three-argument overload, but timeOutValue is in seconds and
     * becomes a connect timeout in milliseconds, so 5 becomes 5000; the read timeout is left as
     * created.
     */
    public static void sendRequest(int what,int cmd, int timeOutValue,OnResponseListener listener){
        Request request = CCKit.getInstance().createRequest("http://192.168.1.254/?");
        request.setConnectTimeout(timeOutValue*1000);
        request.add("custom", "1")
                .add("cmd", cmd);
        CCKit.getInstance().addRequest(what,request,listener);
    }

    public static void openSession(int what,OnResponseListener<String> listener){
        // Unlike most methods here, the request is typed to String and its HTTP method is given
        // explicitly as GET.
        Request<String> request = CCKit.getInstance().createRequest("http://192.168.1.254/?", RequestMethod.GET);
        // Allows 20 seconds to connect and 10 seconds to read.
        request.setConnectTimeout(20*1000).setReadTimeout(10*1000);
        request.add("custom", "1").add("cmd", 3035);
        CCKit.getInstance().addRequest(what,request,listener);
    }


    /**
     * par is sent exactly as given, so the caller decides the value the device receives with cmd
     * 2001.
     */
    public static void liveViewControl(int what,int par, OnResponseListener listener){
        Request request = CCKit.getInstance().createRequest("http://192.168.1.254/?");
        request.setConnectTimeout(20*1000).setReadTimeout(10*1000);
        request.add("custom", "1").add("cmd", 2001).add("par", par);
        CCKit.getInstance().addRequest(what,request,listener);
    }

    /**
     * Uses an explicit GET and keeps CCKit's default timeouts.
     */
    public static void liveView(int what, OnResponseListener listener){
        Request<String> request = CCKit.getInstance().createRequest("http://192.168.1.254/?", RequestMethod.GET);
        request.add("custom", "1").add("cmd", 2019);
        CCKit.getInstance().addRequest(what,request,listener);
    }


    /**
     * Takes par before what and cmd, unlike the neighbouring methods, so callers must pass the
     * arguments in this order.
     */
    public static void changeMode(int par,int what,int cmd, OnResponseListener listener){
        Request request = CCKit.getInstance().createRequest("http://192.168.1.254/?");
        request.setConnectTimeout(20*1000).setReadTimeout(10*1000);
        request.add("custom", "1").add("cmd", cmd).add("par", par);
        CCKit.getInstance().addRequest(what,request,listener);
    }


    public static void getPhotos(long startTime,long endTime,int num,int what, OnResponseListener listener){

        // Converts milliseconds to whole seconds by integer division, dropping any remainder; 5999
        // becomes 5.
        endTime = endTime/1000;
        // Joins four fields with dashes, the first fixed at 0 and the last at 2, since 0x02 is
        // concatenated as its decimal int value; endTime 5000 ms and num 20 give "0-5-20-2".
        String str = 0 + "-" + endTime + "-" + num+"-" + 0x02;
        Request request = CCKit.getInstance().createRequest("http://192.168.1.254/?");
        request.add("custom", "1").add("cmd", 8021).add("str", str);
        CCKit.getInstance().addRequest(what,request,listener);
    }

    public static void getVideos(long startTime,long endTime,int num,int what, OnResponseListener listener){


        // Only num is logged; the request below carries cmd 3015 with no par or str.
        CCLog.i("getVideos getNum:" + num);
        endTime = endTime/1000;
        Request request = CCKit.getInstance().createRequest("http://192.168.1.254/?");
        request.add("custom", "1").add("cmd", 3015);
        CCKit.getInstance().addRequest(what,request,listener);
    }


    /**
     * Requests cmd 3015 with no argument and default timeouts.
     */
    public static void getRemoteList(int what, OnResponseListener listener){
        Request request = CCKit.getInstance().createRequest("http://192.168.1.254/?");
        request.add("custom", "1").add("cmd", 3015);
        CCKit.getInstance().addRequest(what,request,listener);
    }


    /**
     * Both the command code and the str argument come from the caller.
     */
    public static void getRemoteFilesByTime(int what, String str,int cmd,OnResponseListener listener){
        Request request = CCKit.getInstance().createRequest("http://192.168.1.254/?");
        request.add("custom", "1").add("cmd", cmd).add("str", str);
        CCKit.getInstance().addRequest(what,request,listener);
    }

    public static void takePicture(int what,OnResponseListener listener){
        Request request = CCKit.getInstance().createRequest("http://192.168.1.254/?");
        request.add("custom", "1").add("cmd", 2017);
        CCKit.getInstance().addRequest(what,request,listener);
    }


    /**
     * Logs str first, then the built URL and the request description once the parameters are
     * added, so the exact query sent can be checked in the log.
     */
    public static void remoteFileControl(int what, String str, int cmd ,OnResponseListener listener){

        CCLog.i("lock fPath:"+str);
        Request request = CCKit.getInstance().createRequest("http://192.168.1.254/?");
        request.add("custom", "1").add("cmd", cmd).add("str", str);
        CCLog.i("request=request.url()="+request.url());
        CCLog.i("request=request.toString()"+request.toString());
        CCKit.getInstance().addRequest(what,request,listener);

    }


    /**
     * Sends only the caller's cmd with no argument.
     */
    public static void settingControl(int what,int cmd,OnResponseListener listener){
        Request request = CCKit.getInstance().createRequest("http://192.168.1.254/?");
        request.add("custom", "1").add("cmd", cmd);
        CCKit.getInstance().addRequest(what,request,listener);
    }


    public static void settingDate(int what,int cmd,OnResponseListener listener){
        // Sends the current date as yyyy-MM-dd in str; Locale.US keeps the digits in ASCII
        // whatever the device language.
        Calendar ca = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String date = format.format(ca.getTime());
        CCLog.i("settingDate date:" + date);
        Request request = CCKit.getInstance().createRequest("http://192.168.1.254/?");
        request.add("custom", "1").add("cmd", cmd).add("str", date);
        CCKit.getInstance().addRequest(what,request,listener);
    }


    public static void settingTime(int what,int cmd,OnResponseListener listener){
        // Works like settingDate but formats the time as 24-hour HH:mm:ss, for example 14:05:09.
        Calendar ca = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss", Locale.US);
        String time = format.format(ca.getTime());
        CCLog.i("settingDate time:" + time);
        Request request = CCKit.getInstance().createRequest("http://192.168.1.254/?");
        request.add("custom", "1").add("cmd", cmd).add("str", time);
        CCKit.getInstance().addRequest(what,request,listener);
    }

    /**
     * The boolean is sent as par 1 for true and 0 for false.
     */
    public static void setAudio(int what,int cmd, boolean b,OnResponseListener listener){
        Request request = CCKit.getInstance().createRequest("http://192.168.1.254/?");
        request.add("custom", "1").add("cmd", cmd).add("par", b?1:0);
        CCKit.getInstance().addRequest(what,request,listener);
    }


    /**
     * number is passed through unchanged as par.
     */
    public static void setAllocationSpace(int what,int cmd,int number,OnResponseListener listener){
        Request request = CCKit.getInstance().createRequest("http://192.168.1.254/?");
        request.add("custom", "1").add("cmd", cmd).add("par", number);
        CCKit.getInstance().addRequest(what,request,listener);
    }


    /**
     * g is passed through unchanged as par.
     */
    public static void setGsensor(int what,int cmd,int g,OnResponseListener listener){
        Request request = CCKit.getInstance().createRequest("http://192.168.1.254/?");
        request.add("custom", "1").add("cmd", cmd).add("par", g);
        CCKit.getInstance().addRequest(what,request,listener);
    }


    /**
     * As in setAudio, true maps to par 1 and false to par 0.
     */
    public static void setHDR(int what,int cmd, boolean b,OnResponseListener listener){
        Request request = CCKit.getInstance().createRequest("http://192.168.1.254/?");
        request.add("custom", "1").add("cmd", cmd).add("par", b?1:0);
        CCKit.getInstance().addRequest(what,request,listener);
    }


    /**
     * pwd is sent as the str query parameter, unaltered by this method.
     */
    public static void ModifyPassword(int what,int cmd,String pwd,OnResponseListener listener){
        Request request = CCKit.getInstance().createRequest("http://192.168.1.254/?");
        request.add("custom", "1").add("cmd", cmd).add("str", pwd);
        CCKit.getInstance().addRequest(what,request,listener);
    }

    /**
     * par is passed through unchanged for the caller's cmd.
     */
    public static void setVideoRecSize(int what,int cmd,int par,OnResponseListener listener){
        Request request = CCKit.getInstance().createRequest("http://192.168.1.254/?");
        request.add("custom", "1").add("cmd", cmd).add("par", par);
        CCKit.getInstance().addRequest(what,request,listener);
    }


    public static void setVideoCyclic(int what,int cmd,int par,OnResponseListener listener){
        Request request = CCKit.getInstance().createRequest("http://192.168.1.254/?");
        request.add("custom", "1").add("cmd", cmd).add("par", par);
        CCKit.getInstance().addRequest(what,request,listener);
    }

    /**
     * b becomes par 1 or 0, while the cmd itself is chosen by the caller.
     */
    public static void formatSD(int what,int cmd, boolean b,OnResponseListener listener){
        Request request = CCKit.getInstance().createRequest("http://192.168.1.254/?");
        request.add("custom", "1").add("cmd", cmd).add("par", b?1:0);
        CCKit.getInstance().addRequest(what,request,listener);
    }

    /**
     * Sends the caller's cmd alone.
     */
    public static void restartWifiBlock(int what,int cmd,OnResponseListener listener){
        Request request = CCKit.getInstance().createRequest("http://192.168.1.254/?");
        request.add("custom", "1").add("cmd", cmd);
        CCKit.getInstance().addRequest(what,request,listener);
    }


    /**
     * Uses a longer 15 second read timeout and always sends str=all.
     */
    public static void qryCyclic(int what,int cmd,OnResponseListener listener){
        Request request = CCKit.getInstance().createRequest("http://192.168.1.254/?");
        request.setConnectTimeout(20*1000).setReadTimeout(15*1000);
        request.add("custom", "1").add("cmd", cmd).add("str","all");
        CCKit.getInstance().addRequest(what,request,listener);
    }

    /**
     * Sends par 0 for the caller's cmd; startLiveView below uses the same layout with par 1.
     */
    public static void stopLiveView(int what,int cmd,OnResponseListener listener){
        Request request = CCKit.getInstance().createRequest("http://192.168.1.254/?");
        request.add("custom", "1").add("cmd", cmd).add("par",0);
        CCKit.getInstance().addRequest(what,request,listener);
    }

    public static void startLiveView(int what,int cmd,OnResponseListener listener){
        Request request = CCKit.getInstance().createRequest("http://192.168.1.254/?");
        request.add("custom", "1").add("cmd", cmd).add("par",1);
        CCKit.getInstance().addRequest(what,request,listener);
    }

    /**
     * Allows up to 60 seconds to connect, the longest connect timeout here, and 15 seconds to
     * read; the macAddress string goes as str.
     */
    public static void setTirePair(int what,int cmd,String macAddress,OnResponseListener listener){
        Request request = CCKit.getInstance().createRequest("http://192.168.1.254/?");
        request.setConnectTimeout(60*1000).setReadTimeout(15*1000);
        request.add("custom", "1").add("cmd", cmd).add("str",macAddress);
        CCKit.getInstance().addRequest(what,request,listener);
    }


    /**
     * Uses the same timeouts as setTirePair and sends position as str.
     */
    public static void swapTire(int what,int cmd,String position,OnResponseListener listener){
        Request request = CCKit.getInstance().createRequest("http://192.168.1.254/?");
        request.setConnectTimeout(60*1000).setReadTimeout(15*1000);
        request.add("custom", "1").add("cmd", cmd).add("str", position);
        CCKit.getInstance().addRequest(what,request,listener);
    }


    /**
     * par is passed through unchanged.
     */
    public static void setPip(int what,int cmd,int par,OnResponseListener listener){
        Request request = CCKit.getInstance().createRequest("http://192.168.1.254/?");
        request.add("custom", "1").add("cmd", cmd).add("par",par);
        CCKit.getInstance().addRequest(what,request,listener);
    }


    /**
     * The only method that targets a caller-supplied URL instead of the device address, and it
     * adds no custom or cmd parameters, so the URL must already hold any query it needs.
     */
    public static void getFwVersionFromServer(int what,String url,OnResponseListener listener){
        Request<String> request = CCKit.getInstance().createRequest(url);
        // Sets only a 20 second connect timeout; the read timeout stays as CCKit created it.
        request.setConnectTimeout(20*1000);
        CCKit.getInstance().addRequest(what,request,listener);
    }
}
