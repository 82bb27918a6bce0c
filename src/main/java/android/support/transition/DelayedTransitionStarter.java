/*
 * Starts an animated transition on a scene root after the caller changes its views in the same
 * frame. beginDelayedTransition pauses transitions already running on the root, records start
 * values on a clone of the given transition, and hooks a listener to the root. At the next
 * pre-draw the listener records end values, resumes the paused transitions and plays the clone. If
 * the root detaches first, the listener resumes them and clears the clone's values instead. A root
 * stays in pendingSceneRoots from the call until one of those callbacks, and running transitions
 * are tracked per thread in a weakly held map.
 */
package android.support.transition;

import android.support.v4.util.ArrayMap;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public class DelayedTransitionStarter {
    // Transition used when the caller passes none
    private static Transition defaultTransition = new AutoTransition();
    // Per-thread map of scene roots to the transitions running on them
    private static ThreadLocal<WeakReference<ArrayMap<ViewGroup, ArrayList<Transition>>>> runningTransitionsPerThread = new ThreadLocal();
    // Scene roots that wait for their next pre-draw to start a transition
    private static ArrayList<ViewGroup> pendingSceneRoots = new ArrayList();

    /**
     * Registered both for attach state and for pre-draw, so whichever comes first finishes the
     * pending transition; each path removes both registrations.
     */
    private static class SceneRootListener implements View.OnAttachStateChangeListener, ViewTreeObserver.OnPreDrawListener {
        Transition transition;
        ViewGroup sceneRoot;

        SceneRootListener(Transition transition, ViewGroup sceneRoot) {
            this.transition = transition;
            this.sceneRoot = sceneRoot;
        }

        private void removeListeners() {
            this.sceneRoot.getViewTreeObserver().removeOnPreDrawListener(this);
            this.sceneRoot.removeOnAttachStateChangeListener(this);
        }

        @Override
        public void onViewAttachedToWindow(View v) {
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            removeListeners();
            // A root left pending would turn every later beginDelayedTransition on it into a
            // no-op, and the paused transitions would never resume.
            DelayedTransitionStarter.pendingSceneRoots.remove(this.sceneRoot);
            ArrayList<Transition> runningTransitions = DelayedTransitionStarter.getRunningTransitions().get(this.sceneRoot);
            if (runningTransitions != null && runningTransitions.size() > 0) {
                Iterator it = runningTransitions.iterator();
                while (it.hasNext()) {
                    ((Transition) it.next()).resume(this.sceneRoot);
                }
            }
            this.transition.clearValues(true);
        }

        @Override
        public boolean onPreDraw() {
            removeListeners();
            // False when the root is no longer pending, for example after a detach; the listener
            // then lets the frame draw without starting anything.
            if (!DelayedTransitionStarter.pendingSceneRoots.remove(this.sceneRoot)) {
                return true;
            }
            final ArrayMap<ViewGroup, ArrayList<Transition>> transitionsBySceneRoot = DelayedTransitionStarter.getRunningTransitions();
            ArrayList currentTransitions = transitionsBySceneRoot.get(this.sceneRoot);
            ArrayList previousRunningTransitions = null;
            if (currentTransitions == null) {
                currentTransitions = new ArrayList();
                transitionsBySceneRoot.put(this.sceneRoot, currentTransitions);
            } else if (currentTransitions.size() > 0) {
                // The snapshot is taken before the clone is added, so the loop below resumes only
                // the transitions that sceneChangeSetup paused, not the new one.
                previousRunningTransitions = new ArrayList(currentTransitions);
            }
            currentTransitions.add(this.transition);
            // Drop the transition from the running list once it ends
            this.transition.addListener(new TransitionListenerAdapter() {
                @Override
                public void onTransitionEnd(Transition transition) {
                    transitionsBySceneRoot.get(SceneRootListener.this.sceneRoot).remove(transition);
                }
            });
            // The views now hold the caller's changes, so this pass records the end values that
            // pair with the start values from sceneChangeSetup.
            this.transition.captureValues(this.sceneRoot, false);
            if (previousRunningTransitions != null) {
                Iterator it = previousRunningTransitions.iterator();
                while (it.hasNext()) {
                    ((Transition) it.next()).resume(this.sceneRoot);
                }
            }
            this.transition.playTransition(this.sceneRoot);
            return true;
        }
    }

    /**
     * Returns this thread's map, or creates and stores a new empty one when none exists or the
     * weak reference was cleared, so callers never get null; entries lost that way are not
     * rebuilt.
     */
    static ArrayMap<ViewGroup, ArrayList<Transition>> getRunningTransitions() {
        WeakReference<ArrayMap<ViewGroup, ArrayList<Transition>>> runningTransitions = runningTransitionsPerThread.get();
        if (runningTransitions != null && runningTransitions.get() != null) {
            return runningTransitions.get();
        }
        ArrayMap<ViewGroup, ArrayList<Transition>> transitions = new ArrayMap();
        runningTransitions = new WeakReference(transitions);
        runningTransitionsPerThread.set(runningTransitions);
        return transitions;
    }

    private static void sceneChangeRunTransition(ViewGroup sceneRoot, Transition transition) {
        if (transition != null && sceneRoot != null) {
            SceneRootListener sceneListener = new SceneRootListener(transition, sceneRoot);
            sceneRoot.addOnAttachStateChangeListener(sceneListener);
            sceneRoot.getViewTreeObserver().addOnPreDrawListener(sceneListener);
        }
    }

    /**
     * Runs before the caller's changes: pauses the transitions already on the root, records start
     * values on the clone and exits the root's current scene.
     */
    private static void sceneChangeSetup(ViewGroup sceneRoot, Transition transition) {
        ArrayList<Transition> runningTransitions = getRunningTransitions().get(sceneRoot);
        if (runningTransitions != null && runningTransitions.size() > 0) {
            Iterator it = runningTransitions.iterator();
            while (it.hasNext()) {
                ((Transition) it.next()).pause(sceneRoot);
            }
        }
        if (transition != null) {
            transition.captureValues(sceneRoot, true);
        }
        Scene scene = Scene.getCurrentScene(sceneRoot);
        if (scene != null) {
            scene.exit();
        }
    }

    public static void beginDelayedTransition(ViewGroup sceneRoot, Transition transition) {
        // Runs only when the root is not already pending and has been laid out. A
        // second call in the same frame is dropped.
        if (!pendingSceneRoots.contains(sceneRoot) && ViewCompat.isLaidOut(sceneRoot)) {
            pendingSceneRoots.add(sceneRoot);
            if (transition == null) {
                transition = defaultTransition;
            }
            // The clone, not the caller's transition or the shared default, receives the captured
            // values and the end listener, so one default can serve many roots.
            Transition transitionClone = transition.clone();
            sceneChangeSetup(sceneRoot, transitionClone);
            Scene.setCurrentScene(sceneRoot, null);
            sceneChangeRunTransition(sceneRoot, transitionClone);
        }
    }
}
