// Stand-in for the Agoo push SDK: the ACCS service that receives push channel callbacks.
package org.android.agoo.accs;

import com.taobao.accs.base.TaoBaseService;

public class AgooService extends TaoBaseService {
}
