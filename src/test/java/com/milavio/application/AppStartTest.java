package com.milavio.application;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.milavio.di.AllModulesKt;
import com.milavio.ui.activities.ContactsAppActivity;
import com.milavio.ui.activities.OnBoardingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.definition.BeanDefinition;
import org.koin.core.instance.InstanceFactory;
import org.koin.core.module.Module;
import org.koin.java.KoinJavaComponent;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.JvmClassMappingKt;
import kotlin.reflect.KClass;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherOpensOnboardingForANewUser() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof SimplerApplication);
        assertSame(app, SimplerApplication.getContext());
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ActivityInfo launcher = app.getPackageManager().queryIntentActivities(launch, 0).get(0).activityInfo;
        assertEquals(ContactsAppActivity.class.getName(), launcher.targetActivity);

        ContactsAppActivity main = Robolectric.buildActivity(ContactsAppActivity.class, launch.setClassName(app, launcher.targetActivity)).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(main.isFinishing());
        assertEquals(OnBoardingActivity.class.getName(), Shadows.shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void koinResolvesEveryDefinitionOfAllModules() {
        List<String> resolved = new ArrayList<>();
        for (Module module : AllModulesKt.getAllModules())
            for (InstanceFactory<?> factory : module.getMappings().values()) {
                BeanDefinition<?> d = factory.getBeanDefinition();
                List<KClass<?>> types = new ArrayList<>(d.getSecondaryTypes());
                types.add(d.getPrimaryType());
                for (KClass<?> type : types) {
                    Class<?> c = JvmClassMappingKt.getJavaClass(type);
                    assertTrue(c.getName(), c.isInstance(KoinJavaComponent.get(c, d.getQualifier())));
                    resolved.add(c.getName());
                }
            }
        assertTrue(resolved.toString(), resolved.size() > 40);
    }
}
