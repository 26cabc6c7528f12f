// Stand-in for the MoPub SDK: only the members this project calls.
package com.mopub.mobileads;

import com.mopub.mraid.MraidController;

/**
 * The activity that shows a rewarded MRAID ad. The project reads its {@link MraidController}
 * through reflection, by type, from the fields that this class itself declares; the field is null
 * until something sets it.
 */
public class RewardedMraidActivity extends MraidActivity {

    private MraidController mraidController;
}
