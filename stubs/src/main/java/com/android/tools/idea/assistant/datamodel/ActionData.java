// Stand-in for the IDE host: an assistant action of a tutorial.
package com.android.tools.idea.assistant.datamodel;

public class ActionData {}
