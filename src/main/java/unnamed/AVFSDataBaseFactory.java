/*
 * Creates database objects for a directory, with an optional key and an optional integer flag. The
 * overloads without a flag pass 1, and each overload hands its arguments straight to one
 * constructor of the same class.
 */
package unnamed;

import com.taobao.alivfsadapter.AVFSDataBase;

public class AVFSDataBaseFactory extends AVFSFactoryBase {

    @Override
    public AVFSDataBase createDataBase(String directory) throws Exception {
        return new com.taobao.alivfsadapter.a(directory, 1);
    }

    @Override
    public AVFSDataBase createDataBase(String directory, int flag) throws Exception {
        return new com.taobao.alivfsadapter.a(directory, flag);
    }

    @Override
    public AVFSDataBase createDataBase(String directory, String key) throws Exception {
        return new com.taobao.alivfsadapter.a(directory, key, 1);
    }

    @Override
    public AVFSDataBase createDataBase(String directory, String key, int flags) throws Exception {
        return new com.taobao.alivfsadapter.a(directory, key, flags);
    }
}
