/*
 * call refuses to start while the previous session has no terminal status, and otherwise returns a
 * fresh ModuleState for the request's modules.
 */
package unnamed;

import com.google.android.play.core.splitinstall.SplitInstallException;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/** Creates the state of a new install session unless an unfinished one still exists. */
public final class SessionStartTask implements Callable {
  public final ModuleState session;
  public final InstallRequest request;

  public SessionStartTask(ModuleState session, InstallRequest request) {
    this.session = session;
    this.request = request;
  }

  @Override
  public final Object call() throws SplitInstallException {
    int testingValue = com.google.android.play.core.splitinstall.testing.a.q;
    // An unfinished earlier session makes call throw SplitInstallException with code -1.
    if (session != null && !session.hasTerminalStatus()) {
      throw new SplitInstallException(-1);
    }
    // Session ids count up from the previous one, or start at 1 when there is none, so a previous
    // id of 4 gives 5.
    return ModuleState.create(
        1 + (session != null ? session.sessionId() : 0),
        1,
        0,
        0L,
        0L,
        request.getModuleNames(),
        new ArrayList<>());
  }
}
