/*
 * Gives FragmentActivity subclasses AppCompat features by routing lifecycle events, content-view
 * setup, title, menu and configuration changes through one lazily created AppCompatDelegate. It
 * also creates the app Preferences in onCreate. It owns a CompositeDisposable that subclasses add
 * RxJava subscriptions to, and this is disposed when the activity is destroyed.
 */
package pl.renbelio.koscian.BaseView

import android.annotation.SuppressLint
import android.content.res.Configuration
import android.os.Bundle
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.FragmentActivity

import io.reactivex.disposables.CompositeDisposable

import pl.renbelio.koscian.Preferences.Preferences

@SuppressLint("Registered")
/**
 * Base Activity containing all common behavior for activities
 */
open class BaseActivity : FragmentActivity() {
    /**
     * App preferences
     */
    lateinit var preferences: Preferences
        protected set
    /**
     * Disposable for RxJava queries
     */
    protected val disposable = CompositeDisposable()

    /**
     * Delegate allowing to compat activities
     */
    private var delegate: AppCompatDelegate? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // The delegate's view factory must be installed before super.onCreate so that views
        // inflated afterwards go through AppCompat's inflation.
        getDelegate().installViewFactory()
        getDelegate().onCreate(savedInstanceState)

        super.onCreate(savedInstanceState)

        // preferences is lateinit, so reading it before this line throws
        // UninitializedPropertyAccessException.
        preferences = Preferences(applicationContext)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        getDelegate().onPostCreate(savedInstanceState)
    }

    override fun onPostResume() {
        super.onPostResume()
        getDelegate().onPostResume()
    }

    /**
     * The setContentView and addContentView overrides skip the superclass and let the delegate
     * place content inside its own decor, where its action bar support expects it.
     */
    override fun setContentView(layoutResID: Int) {
        getDelegate().setContentView(layoutResID)
    }

    override fun setContentView(view: View) {
        getDelegate().setContentView(view)
    }

    override fun setContentView(view: View, params: ViewGroup.LayoutParams) {
        getDelegate().setContentView(view, params)
    }

    override fun addContentView(view: View, params: ViewGroup.LayoutParams) {
        getDelegate().addContentView(view, params)
    }

    override fun onTitleChanged(title: CharSequence, color: Int) {
        super.onTitleChanged(title, color)
        getDelegate().setTitle(title)
    }

    fun getSupportActionBar(): ActionBar? {
        return getDelegate().getSupportActionBar()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        getDelegate().onConfigurationChanged(newConfig)
    }

    override fun getMenuInflater(): MenuInflater {
        return getDelegate().getMenuInflater()
    }

    override fun invalidateOptionsMenu() {
        getDelegate().invalidateOptionsMenu()
    }

    override fun onStop() {
        super.onStop()
        getDelegate().onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        getDelegate().onDestroy()
        // After dispose, any subscription added to disposable is disposed at once.
        disposable.dispose()
    }

    private fun getDelegate(): AppCompatDelegate {
        // Created on first use, which is the installViewFactory call in onCreate, and then reused
        // for the activity's lifetime. Passing null means no AppCompatCallback is attached.
        if (delegate == null) {
            delegate = AppCompatDelegate.create(this, null)
        }

        return delegate!!
    }
}
