/*
 * Keeps one shared list of observers, created through a holder class, and calls each observer with
 * the same data object in notifyObservers.
 */
package unnamed;

import com.taobao.network.lifecycle.Observer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ObserverRegistry {
    /**
     * A CopyOnWriteArrayList lets observers be added or removed during notifyObservers without a
     * ConcurrentModificationException. A loop that is already running uses the snapshot taken when
     * it started.
     */
    public List<Observer> observers = new CopyOnWriteArrayList<>();

    public static class SingletonHolder {
        public static final ObserverRegistry INSTANCE = new ObserverRegistry();

        public static ObserverRegistry getInstance() {
            return INSTANCE;
        }
    }

    public static ObserverRegistry getInstance() {
        return SingletonHolder.getInstance();
    }

    public void notifyObservers(Object data) {
        for (Observer observer : observers) {
            observer.call(data);
        }
    }

    public void addObserver(Observer observer) {
        // Duplicates are allowed: adding an observer twice makes it run twice per notification,
        // and each remove takes out one copy.
        observers.add(observer);
    }

    public void removeObserver(Observer observer) {
        observers.remove(observer);
    }
}
