package com.privavik.pulse2.common.ui.providers;

/**
 * This class wraps an installable unit object and its category parent.
 * Used when there is a requirement to present the units in a lightweight
 * model separated by the category.
 * 
 */
public class LightweightTreeWrapper {

    private Object model;
    private Object parent;

    /**
     * Constructor
     * 
     * @param model
     * @param parent
     */
    public LightweightTreeWrapper(Object model, Object parent) {
        this.model=model;
        this.parent=parent;
    }

    /**
     * @return the model object, e.g. IInstallable unit
     */
    public Object getModel() {
        return model;
    }

    /**
     * @return the category parent
     */
    public Object getParent() {
        return parent;
    }

    @Override
    public boolean equals(Object obj) {
        // Object.equals is identity, so this is a shortcut for the same instance.
        if (super.equals(obj)){
            return true;
        }
        if (obj==null){
            return false;
        }
        if (!(obj instanceof LightweightTreeWrapper)){
            return false;
        }
        LightweightTreeWrapper rhs=(LightweightTreeWrapper)obj;
        // Both model and parent must be non-null, or equals and hashCode throw a
        // NullPointerException.
        if (!this.model.equals(rhs.model)){
            return false;
        }
        if (!this.parent.equals(rhs.parent)){
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Addition is symmetric, so swapping model and parent gives the same hash. Equals still
        // tells those two apart.
        return model.hashCode()+parent.hashCode();
    }
}
