// Stand-in for the StartApp ads SDK's ad preferences (stubs/, see README): it keeps the age only.
package com.startapp.android.publish;

public class SDKAdPreferences {
    private int age;

    public SDKAdPreferences setAge(int age) {
        this.age = age;
        return this;
    }

    @Override
    public String toString() {
        return "age " + age;
    }
}
