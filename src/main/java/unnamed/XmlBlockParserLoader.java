/*
 * Builds an XML pull parser from a classpath resource. It reads the resource's bytes, passes them
 * to the framework XmlBlock constructor found by reflection, and calls newParser on the result.
 * The constructor is looked up once, at construction. loadXmlParser returns null if that lookup
 * failed, if reading fails or yields no bytes, or if the result is not an XmlResourceParser, and
 * it logs read and build errors.
 */
package unnamed;

import android.content.res.XmlResourceParser;

import java.lang.reflect.Constructor;

import org.xmlpull.v1.XmlPullParser;

public class XmlBlockParserLoader {
    public Constructor<?> xmlBlockConstructor;

    public XmlBlockParserLoader() {
        initConstructor();
    }

    // XmlBlock is a hidden framework class, so its byte[] constructor is looked up reflectively.
    public final void initConstructor() {
        try {
            // A failed lookup leaves the field null, which makes every later loadXmlParser call
            // return null at once.
            this.xmlBlockConstructor = Class.forName("android.content.res.XmlBlock").getConstructor(byte[].class);
        } catch (Exception unused) {
        }
    }

    public XmlPullParser loadXmlParser(String str) {
        byte[] bArr;
        if (this.xmlBlockConstructor == null) {
            return null;
        }
        try {
            // The path is resolved by Class.getResourceAsStream against ViewLoader, so a leading
            // slash means the classpath root and no slash means ViewLoader's package.
            bArr = StreamUtils.readBytes(ViewLoader.class.getResourceAsStream(str));
        } catch (Exception e) {
            WVLog.log("Read Error", e.toString());
            bArr = null;
        }
        if (bArr == null || bArr.length == 0) {
            return null;
        }
        try {
            Object newParser = ReflectUtils.invoke(this.xmlBlockConstructor.newInstance(bArr), "newParser");
            return newParser instanceof XmlResourceParser ? (XmlResourceParser) newParser : null;
        } catch (Exception e2) {
            WVLog.log("Read Error", e2.toString());
            return null;
        }
    }
}
