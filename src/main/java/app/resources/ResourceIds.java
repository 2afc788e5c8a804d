package app.resources;

abstract public class ResourceIds {
    public static int  resourceId = 2131165304;
}
