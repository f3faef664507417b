package com.w.ads;

import com.google.gson.InstanceCreator;

public interface TypeInstanceCreator extends InstanceCreator<Object> {
}
