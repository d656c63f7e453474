/*
 * Pairs a DinamicX engine with a business type string and exposes both, plus the engine's config,
 * through getters.
 */
package unnamed;

import androidx.annotation.NonNull;

import com.taobao.android.dinamicx.DXEngineConfig;

public class DXEngineHolder {
	public com.taobao.android.dinamicx.b engine;

	public String bizType;

	public String getBizType() {
		return bizType;
	}

	public DXEngineConfig getEngineConfig() {
		return engine.d();
	}


	public com.taobao.android.dinamicx.b getEngine() {
		return engine;
	}

	public DXEngineHolder(@NonNull com.taobao.android.dinamicx.b appearEngine) {
		// With no engine, a config is made with "default_bizType" and a new engine is built from
		// it. Either way, bizType is copied from the config's a field.
		if(appearEngine == null) {
			DXEngineConfig config = new DXEngineConfig("default_bizType");
			bizType= config.a;
			engine = new com.taobao.android.dinamicx.b(config);
			return;
		}
		this.engine = appearEngine;
		bizType = engine.d().a;
	}


	public DXEngineHolder(@NonNull DXEngineConfig appearEngine) {
		if(appearEngine == null) {
			appearEngine = new DXEngineConfig("default_bizType");
		}
		bizType= appearEngine.a;
	}

}
