/*
 * Holds one package name with its list of operation names, built only through the nested Builder,
 * and compares by both values. maskFields overwrites a non-empty package name with a fixed
 * placeholder and leaves the operations untouched.
 */
package com.samsung.android.knox.kpu.agent.policy.model.application;

import android.text.TextUtils;

import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class SpecialPermission implements Maskable {

    public String packageName;
    public List<String> opsList;

    @Override
    public void maskFields() {
        if (!TextUtils.isEmpty(packageName)) packageName = "STRING_USED";
    }

    /**
     * Call specialPermission with a non-null ops array before build, because the constructor
     * passes that array to Arrays.asList and a null array throws there.
     */
    public static class Builder {
        private String mPackageName;
        private String[] mOps;

        public Builder specialPermission(String packageName, String[] ops) {
            mPackageName = packageName;
            mOps = ops;
            return this;
        }

        public SpecialPermission build() {
            return new SpecialPermission(this);
        }
    }

    private SpecialPermission(Builder builder) {
        packageName = builder.mPackageName;
        // Copies into a new ArrayList, so the list can be resized without touching the builder's
        // array.
        opsList = new ArrayList<>(Arrays.asList(builder.mOps));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        if (!(o instanceof SpecialPermission)) {
            return false;
        }
        SpecialPermission specialPermission = (SpecialPermission) o;
        return !(!Objects.equals(specialPermission.packageName, packageName) ||
                !Objects.equals(specialPermission.opsList, opsList));
    }

    @Override
    public int hashCode() {
        int result = 1;

        // Null and empty package names both contribute 0, so they hash alike even though equals
        // tells them apart.
        result = 31 * result + (TextUtils.isEmpty(packageName) ? 0 : packageName.hashCode());
        result = 31 * result + (opsList != null ? opsList.hashCode() : 0);
        return result;
    }
}
