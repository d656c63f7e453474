/*
 * Expression function named getEngineStorage that goes from the runtime context to the engine,
 * then its window manager, then its ability engine, and returns that engine's storage. If any link
 * in this chain is missing, it returns null instead of throwing.
 */
package unnamed;

import com.taobao.android.dinamicx.DXRuntimeContext;
import com.taobao.android.dinamicx.DinamicXEngine;

public class GetEngineStorageFunction extends EngineFunction {

    @Override
    public String getDxFunctionName() {
        return "getEngineStorage";
    }

    @Override
    public Object evaluate(DXRuntimeContext dxRuntimeContext) {
        com.taobao.android.dinamicx.b dxContext = dxRuntimeContext.q();
        if (dxContext == null) {
            return null;
        }

        DinamicXEngine dinamicXEngine = dxContext.g();
        if (dinamicXEngine == null) {
            return null;
        }

        EngineWindowManager windowManager = dinamicXEngine.D();
        if (windowManager == null) {
            return null;
        }

        AbilityEngine abilityEngine = windowManager.getAbilityEngine();
        if (abilityEngine == null) {
            return null;
        }

        return abilityEngine.getStorage();
    }
}
