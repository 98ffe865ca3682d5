/*
 * Base for the adapter's error objects. It stores a category, an optional description and extra
 * arguments as given, reports code -1 for every error, and leaves the domain to subclasses.
 */
package com.unity3d.scar.adapter.common;

public abstract class f_2 implements IUnityAdsError {
    protected Object[] _errorArguments;
    private Enum _errorCategory;
    protected String _description;

    public f_2(Enum errorCategory, String description, Object... errorArguments) {
        _errorCategory = errorCategory;
        _description = description;
        _errorArguments = errorArguments;
    }

    public Enum<?> getErrorCategory() {
        return _errorCategory;
    }

    public abstract String getDomain();

    public int getCode() {
        return -1;
    }

    public String getDescription() {
        return _description;
    }

    public Object[] getErrorArguments() {
        return _errorArguments;
    }
}
