/*
 * Static helpers that decode a bitmap from an asset path or inflate a view through XmlViewInflater
 * or an XmlBlockParserLoader parser.
 */
package unnamed;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

public class ViewLoader {

	/**
	 * 加载本地 bitmap
	 */
	public static Bitmap loadBitmapFromAssets(Context context , String src) {
		Bitmap image = null;
		// An IOException from opening or closing the asset gives null, and the finally block
		// closes the stream even if decoding throws.
		try {
			AssetManager am = context.getAssets();
			InputStream is = am.open(src);
			try {
				image = BitmapFactory.decodeStream(is);
			} finally {
				is.close();
			}
		} catch (IOException e) {
			return null;
		}
		return image;
	}
	
	/**
	 * 从XMl中加载View
	 */
	public static View inflateView(Context context, String home, String xml) {
		XmlViewInflater handler = new XmlViewInflater(home);
		return handler.inflate(context, xml);
	}
	
	/**
	 * 通过 XmlPullParser 加载View，失败时返回 null
	 */
	public static View inflateXmlView(Context context , String xml , ViewGroup parent){
		XmlPullParser parser = new XmlBlockParserLoader().loadXmlParser(xml);
		try {
			// With a non-null parent, the view is attached to it and parent is returned; errors
			// from loadXmlParser are outside the try and propagate.
			return LayoutInflater.from(context).inflate(parser, parent);
		} catch (Throwable e) {
			WVLog.d("Puti Inflater XmlBlock Error" , e.toString());
		}
		return null;
	}
}
