package adapters;

import androidx.fragment.app.FragmentManager;

/**
 * The locker's pager adapter: the same paging as GenericVPA.
 */
public class MVPAdapter extends GenericVPA {

    public MVPAdapter(FragmentManager manager) {
        super(manager);
    }
}
