/*
 * Robolectric shadows for tabbed activities. The four empty @Implements classes override nothing,
 * so calls on those types run the real framework code. TabChildren replaces LocalActivityManager:
 * it builds each tab's activity through an ActivityController, makes the host its parent, and
 * shares the current tab id and a resumed flag across its methods. The host's dispatchResume,
 * dispatchPause and dispatchDestroy then drive the children, but only the child of the current tab
 * is ever resumed or paused.
 */
package net.mellato.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Tab host shim, registered for every test in robolectric.properties: Robolectric's TabHost, TabActivity
 * and ActivityGroup shadows start no tab content, so the framework's own classes run, and each tab's
 * activity is built as a child (getParent()).
 */
public class TabShadows {
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends ShadowActivity {
	}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends RealActivityGroup {
	}

	@Implements(LocalActivityManager.class)
	public static class TabChildren {
		@RealObject
		private LocalActivityManager real;
		/**
		 * One controller per tab id. It is built on the first startActivity for that id and reused
		 * after that, so a tab keeps its state when you switch back to it.
		 */
		private final Map<String, ActivityController<? extends Activity>> children = new HashMap<>();
		private String current;
		/**
		 * Set by the host's resume and cleared by its pause, so a tab shown while the host is
		 * paused is only resumed later.
		 */
		private boolean resumed;

		@Implementation
		protected Window startActivity(String id, Intent intent) throws Exception {
			ActivityController<? extends Activity> child = children.get(id);
			if (child == null) {
				// The intent's component names the child's class, which must be an Activity.
				child = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
				Activity parent = ReflectionHelpers.getField(real, "mParent");
				// Setting mParent directly makes the real getParent() return the host; the next
				// line does the same for the shadow.
				ReflectionHelpers.setField(Activity.class, child.get(), "mParent", parent);
				shadowOf(child.get()).setParent(parent);
				// The child is created and started but not resumed. Resuming depends on the host's
				// state, below.
				children.put(id, child.create().start().postCreate(null));
			}
			// Starting the tab that is already current does nothing more. A real switch pauses the
			// previous child only if the host is resumed.
			if (!id.equals(current)) {
				if (resumed && current != null) {
					children.get(current).pause();
				}
				current = id;
				if (resumed) {
					child.resume();
				}
			}
			// TabHost shows the child's window as the tab's content.
			return child.get().getWindow();
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return getActivity(current);
		}

		@Implementation
		protected Activity getActivity(String id) {
			// Null for a tab id that was never started.
			return children.containsKey(id) ? children.get(id).get() : null;
		}

		@Implementation
		protected void dispatchResume() {
			resumed = true;
			if (current != null) {
				children.get(current).resume();
			}
		}

		@Implementation
		protected void dispatchPause(boolean finishing) {
			// Only the current child was resumed, so only it needs pausing.
			if (resumed && current != null) {
				children.get(current).pause();
			}
			resumed = false;
		}

		@Implementation
		protected void dispatchDestroy(boolean finishing) {
			// Destroys every child, not just the current one. Clearing the map means a later
			// startActivity builds each tab anew.
			for (ActivityController<? extends Activity> child : children.values()) {
				child.destroy();
			}
			children.clear();
		}
	}
}
