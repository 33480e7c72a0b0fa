/*
 * Tracks failing validators in an int bit mask, one bit per validator in order of adding, and
 * reports "all pass" (mask zero) through setEnabled2. Validators report changes via
 * setValidatorState from their update(), while refresh() re-checks them all at once.
 */
package com.elmetia.validation;

import java.util.ArrayList;

public abstract class ValidatorGroup {


    public int mask;
    public ArrayList<Validator> validators = new ArrayList<Validator>();

    public void addValidator(Validator validator) {
        validators.add(validator);
        validator.addGroup(this);
        // A new validator starts marked as failing until it is checked; for example, adding the
        // third validator sets bit 2 (mask |= 4).
        mask |= 1 << validators.size() - 1;
    }

    /**
     * Re-evaluates every validator and updates the enabled state.
     */
    public void refresh() {
        int i = 0;
        for (Validator val : validators) {
            setBit(i++, val.isValid());
        }
        setEnabled2(mask == 0);
    }

    public void setBit(int index, boolean validatorValid) {
        // An index of -1, which indexOf returns for a validator not in this group, changes
        // nothing.
        if (index != -1) {
            if (validatorValid) {
                mask &= ~(1 << index); //Remove the indexth bit
            } else {
                mask |= 1 << index; //Set the indexth bit
            }
        }
    }

    public void setValidatorState(Validator validator, boolean valid) {
        int index = validators.indexOf(validator);
        setBit(index, valid);
        setEnabled2(mask == 0);
    }

    public abstract void setEnabled2(boolean valid);

    /**
     * Dispose this instance
     */
    public void dispose() {
        // The subclass hook runs before the validators are cleared, while they are still
        // reachable.
        onDispose();
        if (validators != null) {
            for (Validator v : validators) {
                // Clearing drops each validator's rules and groups and, for text fields, the edit
                // listener.
                v.clear();
            }
            validators = null;
        }
    }
    
    public void onDispose() {
        // should be implemented in child class
    }
}
