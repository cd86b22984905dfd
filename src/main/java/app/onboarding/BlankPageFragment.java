/*
 * Card fragment that only inflates the blank_card layout, reports page 24 through getPage and
 * ignores page changes.
 */
package app.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import ru.ixrevia.ecgdongle.R;
import ru.ixrevia.ecgdongle.router.Page;

/**
 * Empty placeholder card. Its Page carries no flag, unlike the lanlavik card's withFlagT().
 */
public class BlankPageFragment
  extends Fragment implements CardCallback
{
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // attachToRoot is false because the fragment system adds the returned view to the container
    // itself.
    return inflater.inflate(R.layout.blank_card, container, false);
  }
  
  
  @Override
  public Page getPage()
  {
    // A new Page object is built on every call.
    return new Page(24);
  }
  
  
  @Override
  public void onPageChanged(Page newPage) {}
}
