/*
 * Serves the app's SFTP requests: listing a remote folder, and uploading files the user picks with
 * the Android document picker to a remote folder, with cancellation. An upload starts in handle,
 * which records an Upload in uploads and in picking and opens the picker. onActivityResult then
 * takes the chosen content URIs to a worker thread, checks that the connection is still current
 * and runs the static upload over a fresh SFTP channel. Every upload ends through finish, which
 * reports the result once. Remote hides the JSch channel, so list and upload never touch it
 * directly.
 */
package com.raldetec.herdrconnect;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SftpBrowser {
    /**
     * PICK_UPLOAD is the request code that onActivityResult matches. MAX_FILES caps the files per
     * upload, and MAX_ENTRIES caps the entries returned by one listing.
     */
    static final int PICK_UPLOAD = 301, MAX_FILES = 20, MAX_ENTRIES = 5000;
    /**
     * 1024 × 1024 × 1024 = 1,073,741,824 bytes. It is checked against the reported size before
     * copying and against the bytes actually copied.
     */
    static final long MAX_UPLOAD = 1024L * 1024 * 1024;
    private final MainActivity activity;
    private final ExecutorService workers;
    private final FileActions.Connections connections;
    /**
     * Keyed by the client's token. handle refuses a new upload while any entry remains, and worker
     * threads remove entries through finish.
     */
    private final Map<String, Upload> uploads = new ConcurrentHashMap<>();
    /**
     * The upload waiting for the picker result. It is set just before the picker launches and
     * cleared by onActivityResult, cancelConnection or close.
     */
    private volatile Upload picking;

    /**
     * The size is in bytes and mtime is in milliseconds. list reports link, dir, file or other,
     * while lstat reports only dir or file.
     */
    static final class Item { final String name, type; final long size, mtime; Item(String name, String type, long size, long mtime) { this.name = name; this.type = type; this.size = size; this.mtime = mtime; } }
    /**
     * remove and close declare no checked exceptions because they run in cleanup paths.
     */
    interface Remote extends AutoCloseable {
        String realpath(String path) throws Exception;
        boolean isDirectory(String path) throws Exception;
        List<Item> list(String path) throws Exception;
        Item lstat(String path) throws Exception;
        OutputStream create(String temp) throws Exception;
        void rename(String temp, String target) throws Exception;
        void remove(String temp);
        @Override void close();
    }
    /**
     * size() is -1 when the provider does not report it. That value passes upload's pre-check, so
     * the copy loop's own byte count enforces the limit.
     */
    interface Source { String name(); long size(); InputStream open() throws Exception; }
    interface Progress { void update(String name, int index, int count, long transferred, long total); }

    SftpBrowser(MainActivity activity, ExecutorService workers, FileActions.Connections connections) { this.activity = activity; this.workers = workers; this.connections = connections; }

    private SshConnection connection(JSONObject value) throws IOException { SshConnection connection=connections.get(value.optString("id")); if (connection==null||!connection.active()) throw new IOException("서버에 연결한 뒤 파일을 탐색하세요."); return connection; }
    /**
     * Returns false for actions it does not own. Results arrive asynchronously through
     * activity.result under the request id. sftpCancel only raises the flag and answers true even
     * for an unknown token.
     */
    boolean handle(String action, String request, JSONObject value) throws Exception {
        if (action.equals("sftpList")) { SshConnection connection=connection(value); String path=value.optString("path"); workers.execute(()->{ try (Remote remote=open(connection)) { activity.result(request,list(remote,path),null);} catch(Exception error){ activity.result(request,null,message(error)); } }); return true; }
        if (action.equals("sftpCancel")) { Upload upload=uploads.get(value.optString("token")); if (upload!=null) upload.cancel(); activity.result(request,true,null); return true; }
        if (!action.equals("sftpUpload")) return false;
        // getString throws on a missing key, unlike the optString used for the id.
        SshConnection connection=connection(value); String token=value.getString("token"); String folder=value.getString("path");
        // A token allows 1 to 64 letters, digits or hyphens, so a UUID string fits.
        if (!token.matches("[A-Za-z0-9-]{1,64}")) throw new IOException("업로드 요청이 올바르지 않습니다."); if (folder.isEmpty()||folder.length()>8192) throw new IOException("업로드할 서버 폴더를 확인하세요."); if (!uploads.isEmpty()) throw new IOException("다른 SFTP 업로드가 진행 중입니다.");
        // If the launch fails, both picking and the map entry are undone so a later upload is not
        // blocked. On success, the upload's request is answered later by finish.
        Upload upload=new Upload(request,connection.id,folder,token,connection); uploads.put(token,upload); try { Intent intent=new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE,true); picking=upload; activity.launchDocumentPicker(intent,PICK_UPLOAD); return true; } catch(Exception error) { picking=null; uploads.remove(token); throw error; }
    }

    /**
     * Checks every source before writing anything: a cleaned name (Windows or shell rules,
     * depending on the remote shell), a size, no duplicate and no existing target. It returns the
     * target paths in order. On a later failure, the error message lists the files already placed.
     */
    static List<String> upload(Remote remote, String folder, List<Source> sources, boolean windows, AtomicBoolean cancelled, Progress progress) throws Exception {
        if (sources.isEmpty()||sources.size()>MAX_FILES) throw new IOException("1~"+MAX_FILES+"개 파일을 선택하세요."); if (!remote.isDirectory(folder)) throw new IOException("업로드할 서버 폴더를 찾을 수 없습니다.");
        List<String> names=new ArrayList<>(), uploaded=new ArrayList<>(); Set<String> seen=new HashSet<>();
        // On Windows, names are lowercased with Locale.ROOT, so picking "A.txt" and "a.txt" counts
        // as a duplicate. A name-rule failure becomes an IOException that carries the source's
        // original name.
        for(Source source:sources) { String name; try { name=windows?WindowsHerdr.filename(source.name()):ShellRules.filename(source.name()); } catch(IllegalArgumentException error){ throw new IOException(error.getMessage()+" ("+source.name()+")"); } if (source.size()==0||source.size()>MAX_UPLOAD) throw new IOException("파일은 0바이트 초과, 1 GiB 이하여야 합니다: "+name); if (!seen.add(windows?name.toLowerCase(Locale.ROOT):name)) throw new IOException("같은 이름의 파일을 두 번 선택했습니다: "+name); if (remote.lstat(join(folder,name))!=null) throw new IOException("같은 이름의 파일이 이미 있어 덮어쓰지 않습니다: "+name); names.add(name); }
        // Each file is written to a hidden temporary name first and renamed into place only after the stream is closed.
        try { for(int index=0;index<sources.size();index++) {
            // For folder "/srv" and name "a.txt", temp becomes "/srv/.a.txt.herdr-part-" plus the
            // first 8 characters of a random UUID. committed stays false until the rename
            // succeeds, so the finally block deletes the part file on any failure or cancel.
            String name=names.get(index), target=join(folder,name), temp=join(folder,"."+name+".herdr-part-"+UUID.randomUUID().toString().substring(0,8)); boolean committed=false; long copied=0;
            try { long total=sources.get(index).size(); progress.update(name,index,sources.size(),0,total);
                // Cancellation and the size limit are checked on every 64 KiB chunk. Counting
                // copied bytes catches sources whose reported size was -1 or understated.
                try (InputStream input=sources.get(index).open(); OutputStream output=remote.create(temp)) { if (input==null) throw new IOException("파일을 읽을 수 없습니다: "+name); byte[] buffer=new byte[65_536]; for(int read; (read=input.read(buffer))>=0;) { if (cancelled.get()) throw new IOException("업로드를 취소했습니다."); copied+=read; if (copied>MAX_UPLOAD) throw new IOException("1 GiB 파일 제한을 초과했습니다: "+name); output.write(buffer,0,read); progress.update(name,index,sources.size(),copied,total); } }
                // The target is checked again because another file could appear there during the
                // copy. The copied==0 test catches empty sources whose size was unknown
                // beforehand.
                if (cancelled.get()) throw new IOException("업로드를 취소했습니다."); if (copied==0) throw new IOException("빈 파일은 전송할 수 없습니다: "+name); if (remote.lstat(target)!=null) throw new IOException("업로드 중 같은 이름의 파일이 생겨 덮어쓰지 않습니다: "+name); remote.rename(temp,target); committed=true; uploaded.add(target); }
            finally { if (!committed) remote.remove(temp); }
        } } catch(Exception error){ if (uploaded.isEmpty()) throw error; throw new IOException(error.getMessage()+"\n업로드된 파일: "+String.join(", ",uploaded)); }
        return uploaded;
    }

    /**
     * Each Remote owns one channel opened from the connection. close disconnects only that
     * channel, so callers must close it, as both callers do with try-with-resources.
     */
    static Remote open(SshConnection connection) throws Exception {
        ChannelSftp sftp=connection.openSftp(); return new Remote(){
            public String realpath(String path) throws Exception { return sftp.realpath(path); }
            // stat follows links, so a link to a folder counts as a folder here.
            public boolean isDirectory(String path) throws Exception { return sftp.stat(path).isDir(); }
            // The link test comes first, so a link to a folder is listed as "link". The server's
            // seconds are multiplied by 1000 to give milliseconds.
            public List<Item> list(String path) throws Exception { List<Item> result=new ArrayList<>(); for(ChannelSftp.LsEntry entry:sftp.ls(path)) { SftpATTRS attrs=entry.getAttrs(); String type=attrs.isLink()?"link":attrs.isDir()?"dir":attrs.isReg()?"file":"other"; result.add(new Item(entry.getFilename(),type,attrs.getSize(),attrs.getMTime()*1000L)); } return result; }
            // SSH_FX_NO_SUCH_FILE means the path is absent (null). lstat does not
            // follow links, so a dangling link still counts as existing.
            public Item lstat(String path) throws Exception { try { SftpATTRS attrs=sftp.lstat(path); return new Item(path,attrs.isDir()?"dir":"file",attrs.getSize(),attrs.getMTime()*1000L); } catch(SftpException error){ if (error.id==ChannelSftp.SSH_FX_NO_SUCH_FILE) return null; throw error; } }
            // OVERWRITE only matters if the random part name already exists.
            public OutputStream create(String temp) throws Exception { return sftp.put(temp,ChannelSftp.OVERWRITE); }
            // remove swallows errors because it runs in finally blocks and must not replace the
            // original exception.
            public void rename(String temp,String target) throws Exception { sftp.rename(temp,target); } public void remove(String temp) { try { sftp.rm(temp); } catch(Exception ignored){} }
            public void close() { sftp.disconnect(); }
        };
    }

    /**
     * The upload proceeds only if it is not cancelled and its id still maps to the same connection
     * object, compared with ==, which is still active. A reconnect under the same id therefore
     * stops it.
     */
    private boolean active(Upload upload) { return connections.alive()&&!upload.cancelled.get()&&connections.get(upload.id)==upload.connection&&upload.connection.active(); }
    boolean onActivityResult(int request,int resultCode,Intent data) {
        // A multi-select result arrives in ClipData, and a single pick arrives in getData. A
        // result with no pending upload is consumed and ignored.
        if (request!=PICK_UPLOAD) return false; Upload upload=picking; picking=null; if (upload==null) return true; List<Uri> uris=new ArrayList<>(); if (resultCode==Activity.RESULT_OK&&data!=null) { if (data.getClipData()!=null) for(int index=0;index<data.getClipData().getItemCount();index++) uris.add(data.getClipData().getItemAt(index).getUri()); else if (data.getData()!=null) uris.add(data.getData()); }
        // Backing out of the picker is reported as a result with cancelled set to true, not as an
        // error.
        if (uris.isEmpty()) { finish(upload,cancelled(),null); return true; }
        // Only content URIs are accepted. Name and size are queried once up front, and each stream
        // is opened only when its turn comes. lastEvent is a one-element array because the
        // progress lambda must update it.
        workers.execute(()->{ try { List<Source> sources=new ArrayList<>(); for(Uri uri:uris) { if (uri==null||!"content".equals(uri.getScheme())) throw new IOException("허용되지 않는 파일 URI"); String name=displayName(uri); long size=size(uri); sources.add(new Source(){public String name(){return name;} public long size(){return size;} public InputStream open() throws Exception { return activity.getContentResolver().openInputStream(uri); }}); }
            // Progress events are throttled to one per 100 ms (100_000_000 ns), but the opening
            // event (0 bytes) and the final event (transferred == total) are always sent. For 512
            // of 2048 bytes, percent is 25.
            if (!active(upload)) throw new IOException("서버 연결이 변경되어 업로드를 취소했습니다."); long[] lastEvent={0}; try (Remote remote=open(upload.connection)) { List<String> paths=upload(remote,upload.folder,sources,"windows".equals(upload.connection.remoteShell()),upload.cancelled,(name,index,count,transferred,total)->{ long now=System.nanoTime(); if ((transferred!=0&&transferred!=total)&&now-lastEvent[0]<100_000_000L) return; lastEvent[0]=now; try { JSONObject event=new JSONObject().put("token",upload.token).put("name",name).put("index",index).put("count",count).put("bytes",transferred).put("size",total); if (total>0) event.put("percent",Math.min(100,transferred*100/total)); activity.event(upload.id,"sftpProgress",event.toString()); } catch(JSONException ignored){} }); finish(upload,new JSONObject().put("paths",new JSONArray(paths)),null); } }
            catch(Exception error){ finish(upload,null,upload.cancelled.get()?"업로드를 취소했습니다.":message(error)); } }); return true; }
    /**
     * remove(token, upload) succeeds at most once and only for this exact Upload. So if both
     * cancelConnection and the worker call finish, the request still gets a single answer.
     */
    private void finish(Upload upload,Object result,String error) { if (uploads.remove(upload.token,upload)) activity.result(upload.request,result,error); }
    /**
     * A constant key and value cannot make put fail, so the checked exception is rethrown
     * unchecked.
     */
    private static JSONObject cancelled() { try { return new JSONObject().put("cancelled",true); } catch(JSONException impossible) { throw new IllegalStateException(impossible); } }
    /**
     * Two SFTP status codes get fixed messages. Any other exception yields its own message, or a
     * generic text when that message is null or empty.
     */
    private static String message(Exception error) { if (error instanceof SftpException) { SftpException e=(SftpException)error; if (e.id==ChannelSftp.SSH_FX_NO_SUCH_FILE) return "서버에서 경로를 찾을 수 없습니다."; if (e.id==ChannelSftp.SSH_FX_PERMISSION_DENIED) return "서버 권한이 없어 접근할 수 없습니다."; } String text=error.getMessage(); return text!=null&&!text.isEmpty()?text:"SFTP 작업에 실패했습니다."; }
    /**
     * Falls back to the URI's last path segment, then to "file". Query errors are ignored.
     */
    String displayName(Uri uri) { try (Cursor cursor=activity.getContentResolver().query(uri,new String[]{OpenableColumns.DISPLAY_NAME},null,null,null)) { if (cursor!=null&&cursor.moveToFirst()&&!cursor.isNull(0)) return cursor.getString(0); } catch(Exception ignored){} String segment=uri.getLastPathSegment(); return segment==null?"file":segment; }
    /**
     * Returns -1 when the provider cannot report a size.
     */
    long size(Uri uri) { try (Cursor cursor=activity.getContentResolver().query(uri,new String[]{OpenableColumns.SIZE},null,null,null)) { if (cursor!=null&&cursor.moveToFirst()&&!cursor.isNull(0)) return cursor.getLong(0); } catch(Exception ignored){} return -1; }
    /**
     * "/a/b/" gives "/a", and "/a" gives "/". "/", an empty string, null and "a" with no slash
     * give null.
     */
    static String parent(String path) { if (path==null||path.equals("/")||path.isEmpty()) return null; String value=path.endsWith("/")?path.substring(0,path.length()-1):path; int slash=value.lastIndexOf('/'); if (slash<0) return null; return slash==0?"/":value.substring(0,slash); }
    /**
     * "/" with "x" gives "/x", and "/home" with "x" gives "/home/x".
     */
    static String join(String folder,String name) { return (folder.endsWith("/")?folder:folder+"/")+name; }
    /**
     * A blank request lists "." and realpath makes it absolute. Control characters are rejected.
     * Folders sort first, then names case-insensitively with a case-sensitive tie-break. At most
     * 5000 entries are returned, with truncated set when more exist, and parent is omitted at the
     * root.
     */
    static JSONObject list(Remote remote,String request) throws Exception { String start=request==null||request.trim().isEmpty()?".":request.trim(); if (start.length()>8192||start.chars().anyMatch(character->character<32||character==127)) throw new IOException("서버 폴더 경로를 확인하세요."); String path=remote.realpath(start); if (!remote.isDirectory(path)) throw new IOException("폴더가 아닙니다: "+path); List<Item> entries=new ArrayList<>(); for(Item item:remote.list(path)) if (!item.name.equals(".")&&!item.name.equals("..")) entries.add(item); entries.sort((a,b)->{ boolean ad=a.type.equals("dir"),bd=b.type.equals("dir"); if (ad!=bd) return ad?-1:1; int compared=a.name.compareToIgnoreCase(b.name); return compared!=0?compared:a.name.compareTo(b.name); }); JSONArray result=new JSONArray(); for(int index=0;index<entries.size()&&index<MAX_ENTRIES;index++) { Item item=entries.get(index); result.put(new JSONObject().put("name",item.name).put("type",item.type).put("size",item.size).put("mtime",item.mtime)); } JSONObject value=new JSONObject().put("path",path).put("entries",result).put("truncated",entries.size()>MAX_ENTRIES); String parent=parent(path); if (parent!=null) value.put("parent",parent); return value; }

    /**
     * Every upload on the connection is flagged. One still waiting in the picker has no worker
     * yet, so it is answered here, and its later picker result finds picking null and is ignored.
     */
    void cancelConnection(String id) { for(Upload upload:uploads.values()) if (upload.id.equals(id)) { upload.cancel(); if (picking==upload){ picking=null; finish(upload,null,"서버 연결이 종료되어 업로드를 취소했습니다."); } } }
    /**
     * Running uploads only get the flag, so their workers report, while a pending picker upload is
     * answered immediately.
     */
    void close() { for(Upload upload:uploads.values()) upload.cancel(); Upload upload=picking; picking=null; if (upload!=null) finish(upload,null,"앱이 종료되어 업로드를 취소했습니다."); }
    /**
     * A cancel only sets the flag: the copy loop stops at its next chunk, and the upload's own
     * worker removes the part file and closes the channel, which no other thread touches.
     */
    private static final class Upload { final String request,id,folder,token; final SshConnection connection; final AtomicBoolean cancelled=new AtomicBoolean(); Upload(String request,String id,String folder,String token,SshConnection connection){this.request=request;this.id=id;this.folder=folder;this.token=token;this.connection=connection;} void cancel(){cancelled.set(true);}}
}
