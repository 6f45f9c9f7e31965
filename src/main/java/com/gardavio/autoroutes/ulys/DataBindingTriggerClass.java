/*
 * Declares an empty public class that has no members or behaviour.
 */
package com.gardavio.autoroutes.ulys;

public class DataBindingTriggerClass {}
