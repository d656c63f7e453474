package android.nirvana.core.cache;

import android.nirvana.core.cache.name.FileNameGenerator;
import android.nirvana.core.cache.utils.IOUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import unnamed.DefaultFileNameGenerator;
import unnamed.DiskLruCache;

/**
 * Process-wide singleton. Only openJournal is synchronized; the entries map is read and written
 * elsewhere without locking.
 */
public class DiskManager {
    //文件根路径
    public File directory=null;
    //文件重命名
    public FileNameGenerator nameGenerator = new DefaultFileNameGenerator();
    //缓存组
    public HashMap<String, CacheEntry> entries = new HashMap<>();

    public static class InstanceHolder {
        public static final DiskManager INSTANCE = new DiskManager();

        public static DiskManager getInstance() {
            return INSTANCE;
        }
    }

    /**
     * 获取单例
     */
    public static DiskManager getInstance() {
        return InstanceHolder.getInstance();
    }

    /**
     * 关闭所有缓存组
     */
    public void closeAll(){
        Iterator entryIterator = entries.values().iterator();
        while (entryIterator.hasNext()){
            CacheEntry entry= (CacheEntry) entryIterator.next();
            IOUtils.closeQuietly(entry.journal);
            entry.journal = null;
        }
    }
    /**
     * 写入文件流
     * @param key 缓存key
     * @param fileName 文件名
     * @param in 文件流
     * @return 最终的文件
     * @throws Throwable
     */
    public File write(String key, String fileName, InputStream in) throws Throwable {
        return writeWithCallback(key,fileName,in,null);
    }

    /**
     * 写入文件流
     * @param key 缓存key
     * @param fileName 文件名
     * @param in 文件流
     * @param callback 写入时回调
     * @return 最终的文件
     * @throws IOException
     */
    public File writeWithCallback(String key, String fileName, InputStream in, Callback callback) throws IOException {
        return writeFile(key,fileName,in,callback,true);
    }

    /**
     * 写入文件流
     * @param key 缓存key
     * @param fileName 文件名
     * @param in 文件流
     * @param callback 写入时回调
     * @return 最终的文件
     * @throws IOException
     */
    public File writeFile(String key, String fileName, InputStream in, Callback callback,boolean overwrite) throws IOException {
        // Returns null when key was never registered with addEntry.
        DiskLruCache journal = openJournal(key);
        if (null == journal) return null;
        BufferedInputStream bis =null;
        BufferedOutputStream bos = null;
        // The unique name is resolved against journal.getDirectory().
        String uniqName = generateUniqueName(journal.getDirectory(),fileName,overwrite);
        DiskLruCache.Editor editor = journal.edit(uniqName);
        OutputStream os = editor.newOutputStream();
        int d = -1;
        long total = 0;
        byte[] buffer = new byte[8 * 1024];
        try {
            bis  = new BufferedInputStream(in);
            bos = new BufferedOutputStream(os);
            // Stops when read returns -1 or 0.
            while ((d = bis.read(buffer)) > 0){
                total += d;
                bos.write(buffer,0,d);
                // Callback receives the running total, not the chunk size: after two full
                // 8192-byte reads it gets 16384.
                if (null!=callback) callback.onUpdate(this,uniqName,total);
            }
            bos.flush();
            editor.commit();
            return getFile(key, uniqName);
        }catch (IOException e){
            // Only IOException reaches editor.abort(); the original cause is kept on the rethrown
            // exception.
            editor.abort();
            throw new IOException("create file failed for " + fileName, e);
        }finally {
            // Closing these also closes the editor's stream and the caller's input stream.
            IOUtils.closeQuietly(bos);
            IOUtils.closeQuietly(bis);
        }
    }

    /**
     * 写入文件流
     * @param key 缓存key
     * @param fileName 文件名
     * @param in 文件流
     * @param overwrite 是否覆盖还是追加(当文件标识不同时)
     * @return 最终的文件
     * @throws IOException
     */
    public File writeFileWithOverwrite(String key, String fileName, InputStream in,boolean overwrite) throws Throwable {
        return writeFile(key,fileName,in,null,overwrite);
    }

    /**
     * 关闭缓存组
     * @param key 缓存key
     * @throws IOException
     */
    public void closeEntry(String key) throws IOException {
        CacheEntry entry = entries.get(key);
        if (null!=entry&&null!=entry.journal){
            // The entry stays in the map with a null journal, so the key remains in getKeys and
            // the next openJournal opens it again.
            entry.journal.close();
            entry.journal = null;
            entries.put(key,entry);
        }
    }

    /**
     * 根据文件原始名称生成独一的文件标识
     * @param overwrite 是否覆盖还是追加(当文件标识不同时)
     */
    public final String generateUniqueName(File file,String name,boolean overwrite){
        // Name is used unchanged when overwriting, when there is no directory, or when the path is
        // a regular file.
        if (overwrite||null==file||file.isFile()) return name;
        File uniqFile = new File(file,name);
        // Example: if "a.txt" exists, try "a(1).txt"; if that exists too, the next pass turns
        // "a(1).txt" into "a(2).txt".
        for (int i=1;uniqFile.exists();i++){
            String tmpName;
            int index = uniqFile.getName().lastIndexOf(".");
            // A name without a dot gets the index at the end: "data" becomes "data(1)".
            if (index==-1) {
                tmpName = appendIndex(uniqFile.getName(),i);
            }else {
                String name1 = uniqFile.getName().substring(0,index);
                String name2 = uniqFile.getName().substring(index);
                tmpName = appendIndex(name1,i)+name2;
            }
            uniqFile = new File(file,tmpName);
        }
        return uniqFile.getName();
    }

    public final String appendIndex(String name,int index){
        // Drops everything from the first "(digits)" on, so "a(1)" with index 2 gives "a(2)"
        // rather than "a(1)(2)".
        String[] names = name.split("\\(\\d+\\)");
        return names[0]+"("+index+")";
    }

    /**
     * 获取已写入的文件
     * @param key 文件缓存key
     * @param fileName 文件名
     * @return 文件
     */
    public File getFile(String key,String fileName){
        // Looks up the plain or generated name first, then the encoded name with a ".0" suffix.
        // A name stored under neither gives the plain file, so callers can create it.
        File file = findFile(key, fileName, false);
        if (null==file) return findFile(key, fileName, true);
        if (!file.exists()){
            File encoded = findFile(key, fileName, true);
            if (null!=encoded&&encoded.exists()) return encoded;
        }
        return file;
    }

    /**
     * 根据缓存key以及文件名获取最终文件名，在尝试通过原始名称以及编码过的名称获取文件
     * @param key 缓存key
     * @param fileName 文件名
     * @param encode 编码
     * @return 匹配的文件
     */
    public final File findFile(String key, String fileName,boolean encode){
        DiskLruCache journal = null;
        try {
            journal = openJournal(key);
        } catch (IOException e) {}
        if (null == journal) return null;
        String finalName = fileName;
        // Names already matching DiskLruCache.LEGAL_KEY_PATTERN are used as given; all others go through nameGenerator.
        if (!DiskLruCache.LEGAL_KEY_PATTERN.matcher(fileName).matches()){
            finalName = nameGenerator.generate(fileName);
        }
        // Encoded lookup always uses the generated name plus ".0", whatever the pattern check
        // found.
        if (encode) finalName = nameGenerator.generate(fileName)+".0";
        return new File(journal.getDirectory(),finalName);
    }

    /**
     * 获取文件绝对路径
     * @param key 缓存key
     * @param fileName 文件名
     * @return 文件绝对路径
     */
    public String getFilePath(String key,String fileName){
        File file = getFile(key, fileName);
        // key must have been added first; for an unknown key getFile returns null.
        return file.getAbsolutePath();
    }

    /**
     * 获取缓存key列表
     */
    public List<String> getKeys(){
        List<String> keys = new ArrayList<>(entries.keySet());
        return keys;
    }

    /**
     * 通过缓存key获取缓存组
     * @param key 缓存key
     * @throws IOException
     */
    public final synchronized DiskLruCache openJournal(String key) throws IOException {
        CacheEntry entry = entries.get(key);
        if (null==entry) {
            return null;
        }
        // Journals open lazily on first use, under directory/key with the entry's maxSize, so
        // setDirectory should run before this.
        if (null==entry.journal){
            entry.journal = DiskLruCache.open(new File(directory,key),1,1,entry.maxSize);
        }
        return entry.journal;
    }

    /**
     * 添加缓存组
     * @throws IOException
     */
    public void addEntry(String key,int maxSize) throws IOException {
        DiskLruCache journal = null;
        // The journal starts null and is opened by openJournal; an existing entry for key is
        // replaced.
        CacheEntry entry = new CacheEntry(journal,key,maxSize);
        entries.put(key,entry);
    }

    /**
     * 设置根文件路径
     */
    public void setDirectory(String path) {
        directory = new File(path);
        if (directory.exists()){
            // An existing non-directory at path is deleted and recreated as a directory.
            if (!directory.isDirectory()){
                if (!directory.delete()) throw new IllegalArgumentException(path+" must be a directory");
                boolean isCreated = directory.mkdirs();
                if (!isCreated) throw new IllegalAccessError("cannot create directory at "+path);
            }
        }else {
            boolean isCreated = directory.mkdirs();
            if (!isCreated) throw new IllegalAccessError("cannot create directory at "+path);
        }
        directory = new File(path);
    }

    public static class CacheEntry{
        public DiskLruCache journal;
        public String key;
        public int maxSize;

        public CacheEntry(DiskLruCache journal, String key, int maxSize) {
            this.journal = journal;
            this.key = key;
            this.maxSize = maxSize;
        }
    }

    /**
     * 写入回调
     */
    public interface Callback{
        /**
         * 更新
         * @param manager 文件管理
         * @param fileName 文件名
         * @param finish 已经完成写入的文件大小
         */
        void onUpdate(DiskManager manager,String fileName,long finish);
    }
}
