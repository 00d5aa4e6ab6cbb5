// androidx.activity.ComponentActivity does this work (fully-drawn reporter, back dispatcher, SavedStateHandlesVM).
/*
package androidx.activity

import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.G_2
import androidx.lifecycle.H_2
import androidx.lifecycle.I_2
import androidx.lifecycle.J_2
import androidx.lifecycle.K_2
import androidx.lifecycle.L_2

class j_2(
    @JvmField val owner: L_2,
    @JvmField val kind: Int
) :
    M0.e(),
    L0.a_2 {
    /**
     * kind selects the action. Kinds 0 to 2 require owner to be a k_2; any other kind accepts any
     * L_2.
     */
    override fun a(): Any? = when (kind) {
        0 -> {
            (owner as k_2).reportFullyDrawn()
            Unit
        }

        1 -> {
            val activity = owner as k_2
            // The wrapped j_2 has kind 0 on the same activity, so invoking it calls
            // reportFullyDrawn.
            l_2(activity.k, j_2(activity, 0))
        }

        2 -> {
            val activity = owner as k_2
            val stateChangeListener = b_2(activity, 1)
            val data = t_2(stateChangeListener)
            // The listener is attached only on API 33 and later. On older versions data is
            // returned without it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    activity.f.a(f_2(data, activity))
                } else {
                    // Registration must run on the main thread. Off it, the registration is posted
                    // and may happen after data is returned.
                    Handler(Looper.getMainLooper()).post(D0.n_2(activity, data, 2))
                }
            }
            data
        }

        else -> {
            val initializers = ArrayList<S.d_2>()
            initializers.add(S.d_2(G_2::class.java))
            val factory = A0.f_2(*initializers.toTypedArray())
            val extrasOf = if (owner is androidx.lifecycle.h_2) owner.b() else S.a_2.b
            val provider = D0.p0_2(owner.c(), factory, extrasOf)
            val modelFactory = provider.c as J_2
            val store = provider.b as K_2
            val models = store.a
            // The model is cached in the store under this fixed key, so repeated calls for one
            // owner return the same instance.
            var model = models["androidx.lifecycle.internal.SavedStateHandlesVM"] as G_2?
            if (G_2::class.java.isInstance(model)) {
                if (modelFactory is H_2) {
                    // no requery step
                }
            } else {
                val extras = S.c_2(provider.d as S.b_2)
                // The key goes into the extras so the factory knows which key the model is created
                // under.
                extras.a[I_2.b] = "androidx.lifecycle.internal.SavedStateHandlesVM"
                model = try {
                    modelFactory.b(G_2::class.java, extras)
                } catch (e: AbstractMethodError) {
                    throw UnsupportedOperationException("Factory.create(String) is unsupported.  This Factory requires `CreationExtras` to be passed into `create` method.")
                }
                models["androidx.lifecycle.internal.SavedStateHandlesVM"] = model
            }
            model
        }
    }
}
*/
