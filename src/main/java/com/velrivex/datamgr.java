/*
 * Keeps the app's shared state in one process-wide instance: proxy, node, grouped-item, plan,
 * device, subscription and question lists, plus the signed-in user's fields. setActivity must run
 * first. It derives the device id, opens the preferences, loads three encoded files from app
 * storage through the native decoder and the parsers, and schedules the periodic worker. The
 * network methods send a natively encoded JSON body through the native curl call, decode the reply
 * and feed it to the same parsers, and on success they rewrite the matching file.
 * update_itemEntities regroups nodeEntities into the items the node list shows, and the preference
 * helpers store every value as a string under a type-suffixed key.
 */
package com.velrivex;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class datamgr {
	
	static {
        // Runs once when the class is first loaded, before instance is built, so the native
        // encode, decode and curl methods below are bound before any use; if the library cannot be
        // loaded, class initialisation fails.
        System.loadLibrary("etransfer");
    }
	
	/**
	 * File names, relative to the app's files directory, under which the configure, user and
	 * question data are written by save_data and read back in setActivity.
	 */
	private interface storage_objects {
		String userinfo = "userinfo.data";
	    String configure = "configure.dat";
	    String question = "question.dat";
	}
	
    /**
     * Set only by setActivity; save_data, remove_data and update_itemEntities dereference it
     * directly, and the network methods require it to be non-null before they persist a result.
     */
    private Activity mainActivity = null;
	/**
	 * Built eagerly when the class loads, so every caller of getInstance shares the same lists and
	 * user fields below.
	 */
	private static final datamgr instance = new datamgr();
    public static datamgr getInstance() {
        return instance;
    } 
    
    /**
     * Rebuilt by parser_configure from "proxy_list", then extended with the ip of every node after
     * the first one in "node_list".
     */
    public ArrayList<String> proxyEntities = new ArrayList<String>();
    public ArrayList<NodesFragment.NodeObject> nodeEntities = new ArrayList<NodesFragment.NodeObject>();
    /**
     * Rebuilt by update_itemEntities from nodeEntities; its first element is always the
     * "AA:AutoSelect" item.
     */
    public ArrayList<NodesFragment.ItemObject> myItemEntities = new ArrayList<>();
    public ArrayList<PlanFragment.PlanObject>  planEntities = new ArrayList<PlanFragment.PlanObject>();

    public ArrayList<DevicesFragment.DeviceObject>  deviceEntities = new ArrayList<DevicesFragment.DeviceObject>();
    public ArrayList<UserinfoFragment.SubscribeObject>  subscribeEntities = new ArrayList<UserinfoFragment.SubscribeObject>();
    public ArrayList<QuestionFragment.QuestionObject> questionEntities = new ArrayList<QuestionFragment.QuestionObject>();
    /**
     * Each getter returns the live field itself, so a caller that changes the returned list
     * changes the shared state.
     */
    public ArrayList<String> getProxyEntities() {
		return proxyEntities;
    }

    public ArrayList<NodesFragment.NodeObject> getNodeEntities() {
		return nodeEntities;
    }
    
    public ArrayList<NodesFragment.ItemObject> getMyItemEntities() {
		return myItemEntities;
    }

    public ArrayList<PlanFragment.PlanObject> getPlanEntities() {
    	return planEntities;
    }
    
    public ArrayList<DevicesFragment.DeviceObject> getDeviceEntities() {
    	return deviceEntities;
    }
    
    public ArrayList<UserinfoFragment.SubscribeObject> getSubscribeEntities() {
    	return subscribeEntities;
    }
    
    public ArrayList<QuestionFragment.QuestionObject> getQuestionEntities() {
    	return questionEntities;
    }
    
    /**
     * Stays null until setActivity; while it is null the put helpers do nothing and the get
     * helpers return "", 0 or false.
     */
    private SharedPreferences myPrefs = null;
    public int install_time;            // app install timestame
    public int user_vaildtm;            // user's vip timestame
    public String device_uuid;			// android device's uuid
    /**
     * Becomes true only when parser_userinfo accepts a reply; logout sets it back to false.
     */
    public boolean user_had_login = false;
    public String user_email = "user@vpnservice.example";
    public int user_id;
    public int user_speed;
    public int user_devices;

    /**
     * Both start at 0, and each parser accepts data only when its version is strictly greater, so
     * the copy loaded from file sets the bar that a network reply must beat.
     */
    public int question_version;
    public int configure_version;
    public void setActivity(Activity activity) {
        mainActivity=activity;
        // Concatenates ANDROID_ID and the model name, uppercases the result and hashes it with
        // sha1 into 40 lowercase hex characters; the first 32 are kept and uppercased again. If
        // sha1 returns null, requireNonNull throws NullPointerException.
        device_uuid = Objects.requireNonNull(sha1(String.format("%s%s",Settings.Secure.getString(mainActivity.getApplicationContext().getContentResolver(),Settings.Secure.ANDROID_ID),Build.MODEL).toUpperCase())).substring(0,32).toUpperCase();
        myPrefs =mainActivity.getApplicationContext().getSharedPreferences("CircleVPN", Context.MODE_PRIVATE);
        Log.i("datamgr", device_uuid);
        // read install time
        install_time = getInteger("install_time",0);
        // On the first run the stored value is missing, so getInteger returns its default 0. The
        // current time is then saved, and user_vaildtm equals install_time for that run; later
        // runs take the offset below instead.
        if(install_time==0) {
            // Seconds since the epoch, narrowed to int to match the int fields and getInteger.
            install_time = (int)(System.currentTimeMillis()/1000);
            user_vaildtm = install_time;
            putInteger("install_time",install_time);
        }
        else {
            // three days of trial after installation
            user_vaildtm = install_time + 259200;
        }
        // read configure file
        File config_file = new File(mainActivity.getApplicationContext().getFilesDir(),storage_objects.configure);
        // Reads one byte at a time and casts each to a char, so only single-byte content comes
        // back unchanged. A file that does not exist raises FileNotFoundException, which is
        // logged, and the defaults stay in place.
        try(FileInputStream fis = new FileInputStream(config_file)) {
            int ch;
            StringBuilder sb= new StringBuilder();
            while ((ch = fis.read()) != -1) {
                sb.append((char) ch);
            }
            // Only IOException is caught here, so the RuntimeException that parser_configure
            // throws on malformed JSON escapes setActivity.
            String desdata = base64decrypt(sb.toString());
            parser_configure(desdata);
        }
        catch (IOException e) {
            Log.i("datamgr",Objects.requireNonNull(e.getMessage()));
        }
        // read user information
        File userinfo = new File(mainActivity.getApplicationContext().getFilesDir(),storage_objects.userinfo);
        // A user file that parses as a success sets user_had_login and may replace the trial-based
        // user_vaildtm with the stored vipday.
        try (FileInputStream fis = new FileInputStream(userinfo)) {
            int ch;
            StringBuilder sb= new StringBuilder();
            while ((ch = fis.read()) != -1) {
                sb.append((char) ch);
            }
            String desdata = base64decrypt(sb.toString());
            parser_userinfo(desdata);
        }
        catch (IOException e) {
            Log.i("datamgr",Objects.requireNonNull(e.getMessage()));
        }
        // read question
        File ql = new File(mainActivity.getApplicationContext().getFilesDir(),storage_objects.question);
        // Loading the question file sets question_version, so update_question later keeps only a
        // newer reply.
        try (FileInputStream fis = new FileInputStream(ql)) {
            int ch;
            StringBuilder sb= new StringBuilder();
            while ((ch = fis.read()) != -1) {
                sb.append((char) ch);
            }
            String desdata = base64decrypt(sb.toString());
            parser_question(desdata);
        }
        catch (IOException e) {
            Log.i("datamgr",Objects.requireNonNull(e.getMessage()));
        }

        // Runs the worker every 15 minutes, the shortest interval WorkManager allows, with the
        // first run after 10 seconds. CANCEL_AND_REENQUEUE replaces any job under the same unique
        // name each time setActivity runs.
        PeriodicWorkRequest uploadWorkRequest1 = new PeriodicWorkRequest.Builder(workmgr.class, 15, TimeUnit.MINUTES).setInitialDelay(10, TimeUnit.SECONDS).build();
        WorkManager.getInstance(mainActivity.getApplicationContext()).enqueueUniquePeriodicWork("com.velrivex.work1", ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE, uploadWorkRequest1);
    }
    /**
     * Hex-encodes the SHA-1 digest of the UTF-8 bytes and returns null if the digest cannot be
     * created. It is used both for the device id and for passwords in login and register.
     */
    public static String sha1(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] bytes = md.digest(input.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte tmp : bytes) {
                // %02x prints each byte as two hex digits of its unsigned value, so (byte)-1
                // becomes "ff" and 10 becomes "0a".
                sb.append(String.format("%02x", tmp));
            }
            return sb.toString();
        } catch (Exception err) {
            Log.e("datamgr",Objects.requireNonNull(err.getMessage()));
        }
        return null;
    }

    /**
     * Overwrites the named file in the app's files directory. getBytes uses the platform charset,
     * which round-trips with the byte-wise read in setActivity only for single-byte text. Write
     * errors are logged and otherwise dropped.
     */
    void save_data(String fname,String desdata) {
        File desfile = new File(mainActivity.getApplicationContext().getFilesDir(), fname);
        try (FileOutputStream fos = new FileOutputStream(desfile)) {
            byte[] input = desdata.getBytes();
            fos.write(input);
            fos.flush();
        } catch(IOException e) {
            Log.d("datamgr",Objects.requireNonNull(e.getMessage()));
        }
    }
    /**
     * Deletes the file only if it exists; a missing file or a failed delete leaves nothing but a
     * log line.
     */
    void remove_data(String fname) {
        File desfile = new File(mainActivity.getApplicationContext().getFilesDir(), fname);
        if(desfile.exists()) {
            if(desfile.delete()) {
                Log.i("datamgr","remove_data successful");
            }
        }
    }

    /**
     * Implemented in the loaded native library. Every caller treats a null from curl as no reply
     * and then skips all parsing and saving.
     */
    private native static String base64encrypt(String info);
    private native static String base64decrypt(String info);
    private native static String curl(String url, String body);
    /**
     * Returns false for empty text or a version that is not newer. It returns true otherwise,
     * including when "version" is absent, in which case nothing changes. A missing array or field
     * throws JSONException, rethrown as RuntimeException, after the lists cleared so far are
     * already empty.
     */
    private boolean parser_configure(String coninf) {
        if(coninf.isEmpty()) {
            return false;
        }
        try {
            JSONObject json = new JSONObject(coninf);
            if(json.has("version")) {
                int conf_version = json.getInt("version");
                if(configure_version>=conf_version) {
                    return false;
                }
                configure_version=conf_version;
                // for proxy list.
                proxyEntities.clear();
                JSONArray proxylist = json.getJSONArray("proxy_list");
                for(int i=0;i<proxylist.length();i++)
                {
                    String proxy = proxylist.getString(i);
                    proxyEntities.add(proxy);
                }
                // for node list.
                nodeEntities.clear();
                JSONArray nodelist = json.getJSONArray("node_list");
                //Set to Auto Select
                JSONObject nodejs = nodelist.getJSONObject(0);
                NodesFragment.NodeObject nodeinfo = new NodesFragment.NodeObject();
                nodeinfo.ip = nodejs.getString("ip");
                nodeinfo.protocol = nodejs.getInt("protocol");
                nodeinfo.type = nodejs.getString("type");
                nodeinfo.country = nodejs.getString("country");
                nodeinfo.city = nodejs.getString("city");
                nodeinfo.config = nodejs.getString("config");
                nodeEntities.add(nodeinfo);
                // Builds a separate object from entry 0 again; only its ip is logged, and it is
                // not stored in any list.
                nodejs = nodelist.getJSONObject(0);
                nodeinfo = new NodesFragment.NodeObject();
                nodeinfo.ip = nodejs.getString("ip");
                nodeinfo.protocol = nodejs.getInt("protocol");
                nodeinfo.type = nodejs.getString("type");
                nodeinfo.country = nodejs.getString("country");
                nodeinfo.city = nodejs.getString("city");
                nodeinfo.config = nodejs.getString("config");
                Log.i("datamgr",nodeinfo.ip);
                // Starts at index 1 because entry 0 is already stored. For example, proxy_list
                // [p1] with nodes [n0,n1,n2] yields proxyEntities [p1, n1.ip, n2.ip] and
                // nodeEntities [n0, n1, n2].
                for(int i=1;i<nodelist.length();i++)
                {
                    JSONObject node = nodelist.getJSONObject(i);
                    nodeinfo = new NodesFragment.NodeObject();
                    nodeinfo.ip = node.getString("ip");
                    nodeinfo.protocol = node.getInt("protocol");
                    nodeinfo.type = node.getString("type");
                    nodeinfo.country = node.getString("country");
                    nodeinfo.city = node.getString("city");
                    nodeinfo.config = node.getString("config");
                    nodeEntities.add(nodeinfo);
                    proxyEntities.add(nodeinfo.ip);
                }
                // Regroups the new nodes with no keyword filter and restores the saved selection;
                // this needs mainActivity, because update_itemEntities reads its resources.
                update_itemEntities("");
                // for plan list.
                planEntities.clear();
                // Every plan field is required and typed: "pid", "name", "paylink" and "channel"
                // as strings, and "period", "discount", "price" and "device" as ints.
                JSONArray planlist = json.getJSONArray("plan_list");
                for(int i=0;i<planlist.length();i++)
                {
                    JSONObject plan = planlist.getJSONObject(i);
                    PlanFragment.PlanObject planobj = new PlanFragment.PlanObject();
                    planobj.planid = plan.getString("pid");
                    planobj.name = plan.getString("name");
                    planobj.paylink = plan.getString("paylink");
                    planobj.channel = plan.getString("channel");
                    planobj.period = plan.getInt("period");
                    planobj.discount = plan.getInt("discount");
                    planobj.price = plan.getInt("price");
                    planobj.devnum = plan.getInt("device");
                    planEntities.add(planobj);
                }            
            }
        }
        catch (JSONException e) {
            throw new RuntimeException(e);
        }
        
        return true;
    }
    /**
     * Accepts only replies with code 0 whose "online" flag is not false; anything else returns
     * false and leaves the current state unchanged. Absent optional keys keep the previous field
     * values, while both lists are always rebuilt from whatever strings are present.
     */
    private boolean parser_userinfo(String userinfo) {
        if(userinfo.isEmpty()) {
            return false;
        }
        try {
            JSONObject json = new JSONObject(userinfo);
            String devices="";
            String plans="";
            if(json.has("code") && json.getInt("code")==0) {
                if(json.has("online") && !json.getBoolean("online")) {
                    return false;
                }
                if(json.has("userid")) {
                    user_id = json.getInt("userid");
                }
                if(json.has("email")) {
                    user_email = json.getString("email");
                }
                if(json.has("vipday")) {
                    user_vaildtm = json.getInt("vipday");
                }
                if(json.has("speed")) {
                    user_speed = json.getInt("speed");
                }
                if(json.has("devnum")) {
                    user_devices =  json.getInt("devnum");
                }
                if(json.has("devices")) {
                    devices= json.getString("devices");
                }
                if(json.has("plans")) {
                    plans= json.getString("plans");
                }
                // Reads comma-separated "period:name" pairs, the format storage_userinfo writes.
                // For example, "30:'Monthly',365:'Yearly'" becomes (30,"Monthly") and
                // (365,"Yearly") once quotes are removed and the name is trimmed. A name
                // containing a comma is cut at that comma.
                Pattern p = Pattern.compile("([0-9]+):([^,]*)");
                Matcher m = p.matcher(plans);
                Log.i("datamgr",plans);
                subscribeEntities.clear();
                while(m.find()) {
                    UserinfoFragment.SubscribeObject obj = new UserinfoFragment.SubscribeObject();
                    obj.period = Integer.parseInt(Objects.requireNonNull(m.group(1)));
                    obj.name = Objects.requireNonNull(m.group(2)).replace("'","").trim();
                    String msg = String.format("%d:%s",obj.period,obj.name);
                    Log.i("datamgr",msg);
                    subscribeEntities.add(obj);
                }
                // Reads "'hexid':'name@os'" pairs, where the id must be hex digits only and the
                // value is split at its first @. For example, "'A1B2':'phone@os1'" gives uuid
                // A1B2, name phone and os os1. A value without @ yields a one-element array, so
                // tmp[1] throws ArrayIndexOutOfBoundsException.
                p = Pattern.compile("'([0-9A-Fa-f]+)':([^,]*)");
                m = p.matcher(devices);
                deviceEntities.clear();
                while(m.find()) {
                    String info = Objects.requireNonNull(m.group(2)).replace("'","");
                    String[] tmp = info.split("@",2);
                    DevicesFragment.DeviceObject obj = new DevicesFragment.DeviceObject();
                    obj.uuid = m.group(1);
                    obj.name = tmp[0];
                    obj.os = tmp[1];
                    deviceEntities.add(obj);
                }
                user_had_login = true;
                Log.i("datamgr","user information parser successful.");               
                return true;
            }
        }
        catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return false;
    }

    /**
     * Both "version" and the "ru" array are required, and each entry must hold "question" and
     * "answer". As with configure, a version that is not newer returns false without touching
     * questionEntities.
     */
    private boolean parser_question(String userinfo) {
        if(userinfo.isEmpty()) {
            return false;
        }
        try {
            JSONObject json = new JSONObject(userinfo);
            int conf_version=json.getInt("version");
            if(question_version>=conf_version) {
                return false;
            }
            question_version = conf_version;
            questionEntities.clear();
            JSONArray qlist = json.getJSONArray("ru");
            for(int i=0;i<qlist.length();i++) {
                JSONObject qobj = qlist.getJSONObject(i);
                QuestionFragment.QuestionObject obj = new QuestionFragment.QuestionObject();
                obj.question = qobj.getString("question");
                obj.answer = qobj.getString("answer");
                questionEntities.add(obj);
            }
            return true;
        }
        catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
    /**
     * Uses the same device format as parser_userinfo but replaces only deviceEntities. It does not
     * look at "online", so every other user field stays as it was.
     */
    private boolean parser_remove_device(String userinfo) {
        if(userinfo.isEmpty()) {
            return false;
        }
        try {
            JSONObject json = new JSONObject(userinfo);
            String devices="";
            if(json.has("code") && json.getInt("code")==0) {
                if(json.has("devices")) {
                    devices= json.getString("devices");
                }
                Pattern p = Pattern.compile("'([0-9A-Fa-f]+)':([^,]*)");
                Matcher m = p.matcher(devices);
                deviceEntities.clear();
                while(m.find()) {
                    String info = Objects.requireNonNull(m.group(2)).replace("'","");
                    String[] tmp = info.split("@",2);
                    DevicesFragment.DeviceObject obj = new DevicesFragment.DeviceObject();
                    obj.uuid = m.group(1);
                    obj.name = tmp[0];
                    obj.os = tmp[1];
                    deviceEntities.add(obj);
                }                             
                Log.i("datamgr","parser_remove_device information parser successful.");            
                return true;
            }
        }
        catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return false;
    }
    /**
     * Runs the request on a new single-thread executor and returns at once. shutdown lets the
     * queued task finish and then ends the thread. The reply is saved still encoded, so
     * setActivity can decode it the same way on the next start.
     */
    public void update_configure()
    {
        Log.i("datamgr.update_configure","start");

        ExecutorService executor = Executors.newSingleThreadExecutor(); // Creates a new executor
        executor.execute(() -> {
            String result = curl("https://www.vpnservice.example/v2/configure",base64encrypt("{\"channel\":\"bate\"}"));
            if(result!=null) {
                String desdata =  base64decrypt(result);
                
                if(parser_configure(desdata) && mainActivity!=null) {
                    save_data(storage_objects.configure,result);
                    Log.d("datamgr.update_configure",desdata);
                }
                
                Log.d("datamgr.update_configure","finish");
            }
        });   
        executor.shutdown();
    }

    /**
     * Does the same work as update_configure, but on the calling thread, which blocks until the
     * native curl call returns.
     */
    public void sync_configure() {
        Log.i("datamgr.update_configure","start");
        String result = curl("https://www.vpnservice.example/v2/configure",base64encrypt("{\"channel\":\"bate\"}"));
        if(result!=null) {
            String desdata =  base64decrypt(result);
            if(parser_configure(desdata) && mainActivity!=null) {
                save_data(storage_objects.configure,result);
                Log.d("datamgr.update_configure",desdata);
            }

            Log.d("datamgr.update_configure","finish");
        }
    }

    /**
     * Writes the user state in the exact shape parser_userinfo reads back. Code 0 and the absence
     * of "online" make the stored copy parse as a success, and plans and devices are rebuilt as
     * the strings the two regexes expect.
     */
    public void storage_userinfo()  {
        try{
            StringBuilder sb = new StringBuilder();
            
            for(UserinfoFragment.SubscribeObject obj:getSubscribeEntities()) {
                // For example, (30,"M") and (365,"Y") produce "30:'M',365:'Y',", and the trailing
                // comma is dropped below; a name containing a comma or quote does not survive the
                // round trip.
                sb.append(String.format("%d:'%s',",obj.period,obj.name));
            }
            if(sb.length()>0) {
                sb.deleteCharAt(sb.length() - 1);
            }
            
            StringBuilder devices = new StringBuilder();
            for(DevicesFragment.DeviceObject obj:getDeviceEntities()) {
                devices.append(String.format("'%s':'%s@%s',",obj.uuid,obj.name,obj.os));
            }
            if(devices.length()>0) {
                devices.deleteCharAt(devices.length()-1);
            }

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code",0);
            // The saved time is a long in seconds; parser_userinfo never reads it back.
            jsonObject.put("time",System.currentTimeMillis()/1000);
            jsonObject.put("email",user_email);
            jsonObject.put("userid",user_id);
            jsonObject.put("vipday",user_vaildtm);
            jsonObject.put("speed",user_speed);
            jsonObject.put("devnum",user_devices);
            jsonObject.put("plans",sb.toString());
            jsonObject.put("devices",devices.toString());
            Log.i("datamgr",jsonObject.toString());
            // storage information to file
            save_data(storage_objects.userinfo,base64encrypt(jsonObject.toString()));
            Log.i("datamgr","save userinfo successful");
        }
        catch (JSONException e) {
        throw new RuntimeException(e);
        }

    }

    /**
     * The password is sent as its SHA-1 hex. user and the device label are escaped with
     * JSONObject.quote, and device_uuid is inserted between plain quotes, which is enough because
     * it holds only hex characters. The result is 0 only when the reply parses as a success and an
     * activity is set, and in that case the state is also persisted.
     */
    public int login(String user,String pwd)
    {
        Log.i("datamgr","login start");
        String result = curl("https://vpnservice.example/v2/login",base64encrypt(String.format(Locale.US,"{\"email\":%s,\"password\":\"%s\",\"uuid\":\"%s\",\"device\":%s}",JSONObject.quote(user),sha1(pwd),device_uuid,JSONObject.quote(String.format("%s%s@androidphone",Build.BRAND,Build.DEVICE)))));
        if(result!=null) {
            Log.d("datamgr","post login request fackback.");
            String desdata =  base64decrypt(result);
            Log.d("datamgr",desdata);
            if(parser_userinfo(desdata) && mainActivity!=null) {
                storage_userinfo();
                Log.d("datamgr","save userinfo uccessful");                
                return 0;
            }

        }
        Log.d("datamgr.login","finish");
        
        return -1;
    }
    /**
     * Only a reply with code 0 clears anything. It deletes the user file and resets the email, id,
     * speed and login flag; validity goes back to install_time plus the 259200-second trial. A
     * failed or unreadable reply returns -1, and malformed JSON throws RuntimeException.
     */
    public int logout() {
        Log.i("datamgr","logout start");
        String result = curl("https://www.vpnservice.example/v2/logout",base64encrypt(String.format(Locale.US,"{\"userid\":%d,\"uuid\":\"%s\"}",user_id,device_uuid)));
        if(result!=null) {            
            String desdata =  base64decrypt(result);
            Log.i("datamgr",desdata);
            JSONObject json;
            try {
                json = new JSONObject(desdata);
                if(json.has("code") && json.getInt("code")==0) {
                    remove_data(storage_objects.userinfo);
                    user_had_login = false;
                    user_email = "user@vpnservice.example";
                    user_id = 0;
                    user_speed = 100;
                    user_vaildtm = install_time + 259200;
                    Log.i("datamgr",String.format("successful :%d",user_vaildtm));
                    return 0;
                }
            } 
            catch (JSONException e) {
                throw new RuntimeException(e);
            } 
        }
        Log.i("datamgr.logout","finish");
        
        return -1;
    }

    /**
     * Follows the same path as login: the reply goes through parser_userinfo and is persisted on
     * success. This request sends Build.MODEL as the device label.
     */
    public int register(String user,String pwd)
    {
        Log.i("datamgr","register start");
        // the device is bound under device_uuid, as login, userstatus and logout name it
        String register = String.format("{\"email\":%s,\"password\":\"%s\",\"uuid\":%s,\"device\":%s}",JSONObject.quote(user),sha1(pwd),JSONObject.quote(device_uuid),JSONObject.quote(Build.MODEL));
        String result = curl("https://www.vpnservice.example/v2/registe",base64encrypt(register));
        if(result!=null) {
            Log.d("datamgr","post register request fackback.");
            String desdata =  base64decrypt(result);

            if(parser_userinfo(desdata) && mainActivity!=null) {
                storage_userinfo();
                Log.i("datamgr"," register successful");               
                return 0;
            }

        }
        Log.i("datamgr","register finish");

        return -1;
    }

    /**
     * Sends both passwords as given, quoted for JSON. Success needs a reply that parser_userinfo
     * accepts, which also refreshes the in-memory user fields, but nothing is written to the user
     * file here.
     */
    public int change_pwd(String pwd,String newpwd)
    {
        Log.i("datamgr","change_pwd start");
        String result = curl("https://www.vpnservice.example/v2/resetpwd",base64encrypt(String.format(Locale.US,"{\"userid\":%d,\"oldpwd\":%s,\"newpwd\":%s}",user_id,JSONObject.quote(pwd),JSONObject.quote(newpwd))));
        if(result!=null) {
            Log.d("datamgr","change password request fackback.");
            String desdata =  base64decrypt(result);

            if(parser_userinfo(desdata) && mainActivity!=null) {
                Log.i("datamgr","successful");
                return 0;
            }

        }
        Log.i("datamgr","finish");
        return -1;
    }
    
    /**
     * Always returns 0, so callers cannot tell success from failure by the result. An accepted
     * reply is persisted. Otherwise the reset branch runs only while user_had_login is false, so a
     * user already marked as logged in keeps their state after a rejected reply.
     */
    public int query_userstatus() {
        Log.i("datamgr","query_userstatus start");
        String result = curl("https://www.vpnservice.example/v2/userstatus",base64encrypt(String.format(Locale.US,"{\"userid\":%d,\"uuid\":\"%s\",\"upcode\":%d}",user_id,device_uuid,1)));
        if(result!=null) {
            String desdata =  base64decrypt(result);
            Log.d("datamgr",desdata);

            if(parser_userinfo(desdata) && mainActivity!=null) {
                storage_userinfo();
                Log.d("datamgr","save userinfo uccessful");                
                return 0;
            }
            if(!user_had_login) {
                remove_data(storage_objects.userinfo);
                user_had_login = false;
                user_email = "user@vpnservice.example";
                user_id = 0;
                user_speed = 100;
                user_vaildtm = install_time + 259200;
                Log.d("datamgr","user be logout!");
            }
        }
        Log.i("datamgr","query_userstatus finish");
        return 0;
    }
    
    /**
     * The reply lists the devices that remain. parser_remove_device replaces deviceEntities with
     * that list, and the whole user state is saved again on success.
     */
    public int remove_device(String uuid) {
        Log.i("datamgr",String.format("remove_device uuid:%s",uuid));
        String result = curl("https://www.vpnservice.example/v2/remove_device",base64encrypt(String.format(Locale.US,"{\"userid\":%d,\"uuid\":%s}",user_id,JSONObject.quote(uuid))));
        if(result!=null) {
            String desdata =  base64decrypt(result);
            Log.i("circle.log",desdata);
            if(parser_remove_device(desdata) && mainActivity!=null) {
                Log.i("datamgr.remove_device","successful");
                storage_userinfo(); 
                return 0;               
            }
        } 
        
        return -1;
    }
    
    /**
     * Reads the "language" preference with "us" as the default; getInstance returns this same
     * object. The encoded reply is saved only when parser_question accepts a newer version.
     */
    public void update_question() {
        String lang = getInstance().getString("language", "us");

        String result = curl("https://www.vpnservice.example/v2/question",base64encrypt(String.format(Locale.US,"{\"userid\":%d,\"lang\":%s}",user_id,JSONObject.quote(lang))));
        if(result!=null) {
            String desdata =  base64decrypt(result);
            Log.i("datamgr",desdata);

            if(parser_question(desdata) && mainActivity!=null) {
                save_data(storage_objects.question,result);
                Log.i("datamgr","successful");
                return ;
            }
        }
        return ;
    }
    // update_itemEntities
    public void update_itemEntities(String keyword) {
        // Items are keyed "country:city" when the "citygroup" preference is set, and
        // "country:AutoSelect" otherwise. For example, nodes (US,NYC), (US,LA) and (DE,"") with
        // grouping off give AA:AutoSelect, US:AutoSelect with 2 nodes and score 200, and
        // DE:AutoSelect with 1 node. With grouping on, they give US:NYC, US:LA and DE:AutoSelect.
        myItemEntities.clear();
        ArrayList<NodesFragment.NodeObject> nodelist = getNodeEntities();
        boolean group_by_city = getBoolean("citygroup");
        NodesFragment.ItemObject selection = new NodesFragment.ItemObject();
        selection.nodes = new ArrayList<>();
        selection.key="AA:AutoSelect";
        selection.city="AutoSelect";
        selection.country="AA";
        myItemEntities.add(selection);
        nextnode: for(NodesFragment.NodeObject nodeinfo:nodelist)  {
            String mkey, mcity;
            // An empty city is keyed as "AutoSelect", while the item created below keeps the raw
            // empty city in its city field.
            mcity=nodeinfo.city.isEmpty()?"AutoSelect":nodeinfo.city;
            mkey=String.format("%s:%s",nodeinfo.country,group_by_city?mcity:"AutoSelect");
            // a country with no string of its name is searched by its code
            int countryId = mainActivity.getResources().getIdentifier(nodeinfo.country,"string","com.velrivex");
            // Joins the localised country name, or the code when no such string exists, with the
            // city and lowercases the result. For example, "Germany" plus "Berlin" gives
            // "germanyberlin", so the keyword "many" matches as a substring.
            String fullname = String.format("%s%s",countryId != 0 ? mainActivity.getResources().getString(countryId) : nodeinfo.country,nodeinfo.city).toLowerCase();
            if(!keyword.isEmpty() && !fullname.contains(keyword.toLowerCase())) {
                continue;
            }
            // Searches the existing items in order, comparing keys without case. The first match
            // takes the node, adds 100 to its score and increments its count; the labelled
            // continue then moves on to the next node.
            for(NodesFragment.ItemObject itemobj:myItemEntities) {
                if(itemobj.key.compareToIgnoreCase(mkey)==0) {
                    itemobj.nodes.add(nodeinfo);
                    itemobj.score += 100;
                    itemobj.count++;
                    continue nextnode;             
                }
            }                        
            NodesFragment.ItemObject itemobj = new NodesFragment.ItemObject();
            itemobj.nodes = new ArrayList<>();
            itemobj.key = mkey;
            itemobj.country = nodeinfo.country;
            itemobj.city = nodeinfo.city;
            itemobj.score = 100;
            itemobj.count = 1;
            itemobj.nodes.add(nodeinfo);
            itemobj.selected = false;
            myItemEntities.add(itemobj);            
        }
        // Restores the saved selection. If that key is not among the new items, none stays
        // selected until getItemSelected falls back to AutoSelect.
        updateItemSelected(getString("last_selected_item", "AA:AutoSelect"));
    }
    /**
     * If no item is selected, it selects "AA:AutoSelect" and scans again. It returns null only
     * when no item has that key, which happens when myItemEntities is empty because
     * update_itemEntities has not run.
     */
    public NodesFragment.ItemObject getItemSelected()
    {
        for(NodesFragment.ItemObject itemobj:myItemEntities) {
            if(itemobj.selected) {
                return itemobj;
            }
        }          
        updateItemSelected("AA:AutoSelect");
        for(NodesFragment.ItemObject itemobj:myItemEntities) {
            if(itemobj.selected) {
                return itemobj;
            }
        }
        return null;
    }
    /**
     * Selects every item whose key matches without case, stores the item's own key text and
     * deselects the rest. An unknown key deselects everything and stores nothing.
     */
    public void updateItemSelected(String key) {
        for(NodesFragment.ItemObject item:myItemEntities) {
            if(item.key.compareToIgnoreCase(key)==0) {
                putString("last_selected_item",item.key);
                item.selected = true;
                continue;
            }
            item.selected = false;
        }          
    }
    /**
     * apply commits in memory at once and writes to disk asynchronously, so a later getString in
     * this process already sees the new value.
     */
    public void putString(String name,String value) {
        if(myPrefs!=null) {
            SharedPreferences.Editor editor = myPrefs.edit();
            editor.putString(name,value);
            editor.apply();
        }
    }
    /**
     * When the preferences are not open it returns "" rather than the caller's default.
     */
    public String getString(String name,String value) {
        if(myPrefs==null) {
            return "";
        }
        return myPrefs.getString(name,value);
    }
    /**
     * Stored as text under the name plus "_INT"; for example, install_time 12345 is saved as
     * "12345" under "install_time_INT".
     */
    public void putInteger(String name,Integer value) {
        if(myPrefs!=null) {
            SharedPreferences.Editor editor = myPrefs.edit();
            editor.putString(String.format("%s_INT",name),value.toString());
            editor.apply();
        }
    }
    /**
     * Returns 0 whatever the default when the preferences are not open. A stored value that is not
     * numeric makes parseInt throw NumberFormatException.
     */
    public int getInteger(String name,Integer value) {
        if(myPrefs==null) {
            return 0;
        }
        return Integer.parseInt(myPrefs.getString(String.format("%s_INT",name),value.toString()));
    }
    /**
     * Stored as "1" or "0" under the name plus "_BOOL", which is the form getBoolean parses.
     */
    public void putBoolean(String name,boolean value) {
        if(myPrefs!=null) {
            SharedPreferences.Editor editor = myPrefs.edit();
            editor.putString(String.format("%s_BOOL",name),value?"1":"0");
            editor.apply();
        }
    }
    /**
     * A key that is absent defaults to "0", so it reads as false; update_itemEntities reads
     * "citygroup" this way.
     */
    public boolean getBoolean(String name) {
        if(myPrefs==null) {
            return false;
        }
        return Integer.parseInt(myPrefs.getString(String.format("%s_BOOL",name),"0"))==1;
    }
}
