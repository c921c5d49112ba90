/*
 * Shows one fragment at a time from a keyed registry inside R.id.fragment_container, and keeps a
 * stack of keys for back navigation. SetFragmentManager must be called first; ShowFragmentByKey
 * does nothing while the manager is null. Showing a different key removes the current fragment and
 * adds the new one under that key as its tag. navigateBack pops the stack, notifies the fragment
 * being left if it implements INavigateFragment, and shows the entry below without pushing it
 * again.
 */
package iwa.mobile.android.spotdigger.custom_controls;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import iwa.mobile.android.spotdigger.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class MyFragmentControl extends Fragment
{

    private HashMap<String, Fragment> mStateList;
    /**
     * Keys in navigation order, with the last one on top. Duplicates are allowed, since add does
     * not check.
     */
    private ArrayList<String> navigateStack;
    private FragmentManager mFragmentManager;
    /**
     * Key of the fragment currently added to the container, or null when none is.
     */
    private String selectedKey;
    
    public MyFragmentControl()
    {
        mStateList = new HashMap<String,Fragment>();
        navigateStack = new ArrayList<String>();
        
        mFragmentManager = null;
        selectedKey = null;
    }
    
    /**
     * Putting an existing key replaces its fragment without touching what is on screen.
     */
    public void AddFragment(String key, Fragment value)
    {
        mStateList.put(key, value);
    }
    
    public Fragment GetFragmentByKey(String key)
    {
        if(mStateList.containsKey(key))
        {
            return mStateList.get(key);
        }
        else
        {
            return null;
        }
    }
    
    public void RemoveFragmentByKey(String key)
    {
        if(mStateList.containsKey(key))
        {
            mStateList.remove(key);
        }
    }
   
    public Collection<Fragment> GetAllFragments()
    {
        return mStateList.values();
    }
    
    public void ClearAllFragment()
    {
        // The shown fragment is removed before the map is cleared, because its lookup needs the
        // key. selectedKey is only set while a manager is present.
        if(selectedKey != null)
        {
            mFragmentManager.beginTransaction().remove(mStateList.get(selectedKey)).commit();
        }
        
        mStateList.clear();
        navigateStack.clear();
        selectedKey = null;
    }
    
    public int TotalFragment()
    {
        return mStateList.size();
    }
    
    public void SetFragmentManager(FragmentManager manager)
    {
        this.mFragmentManager = manager;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        
        View view = inflater.inflate(R.layout.fragmentcontrol, container, false);
        
        return view;
    }
    
    public void ShowFragmentByKey(String key, boolean navigate)
    {
        if(mFragmentManager != null)
        {
            // Showing the key that is already selected adds and removes nothing; with navigate
            // true it still pushes the key onto the stack again.
            if(selectedKey != null && !selectedKey.equals(key))
            {
                mFragmentManager.beginTransaction().remove(mStateList.get(selectedKey)).commit();
            }
            
            if(selectedKey == null || !selectedKey.equals(key))
            {
                // The key must be registered, since the fragment is taken straight from the map.
                mFragmentManager.beginTransaction().add(R.id.fragment_container, mStateList.get(key), key).commit();
                selectedKey = key;
            }
            
            if (navigate)
                navigateStack.add(key);
        }
    }
    
    public Fragment getCurrentFragment()
    {
        return mStateList.get(selectedKey);
    }
    
    public boolean navigateBack()
    {
        // Going back needs a top entry and one below it. Example: stack [A, B, C] notifies C,
        // shows B and leaves [A, B]. With one or no entries the stack is emptied and false is
        // returned.
        if (navigateStack.size() > 1)
        {
            Fragment previousFragment = mStateList.get(navigateStack.get(navigateStack.size() -1));
            if (previousFragment != null)
            {
                if (previousFragment instanceof INavigateFragment)
                {
                    ((INavigateFragment) previousFragment).onNavigateBack();
                }
            }
            
            // navigate is false so the target key is not pushed again; the old top is then removed
            // by index.
            ShowFragmentByKey(navigateStack.get(navigateStack.size() - 2), false);
            navigateStack.remove(navigateStack.size() - 1);
            
            return true;
        }else
        {
            navigateStack.clear();
            return false;
        }
    }
    
    /**
     * Returns the live list, so changes made by the caller alter later navigation.
     */
    public ArrayList<String> getNavigateStack()
    {
        return navigateStack;
    }
}
