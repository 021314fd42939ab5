/*
 * Model bound to BurstFragment that adds nothing to the inherited FragmentActionHost behaviour.
 */
package com.transsion.aigallery.activities.model;

import com.transsion.aigallery.activities.action.FragmentActionHost;
import com.transsion.aigallery.activities.fragment.BurstFragment;

public class BurstUIModel extends
        FragmentActionHost<BurstFragment> {


    public BurstUIModel(Builder builder) {
        super(builder);
    }


}
