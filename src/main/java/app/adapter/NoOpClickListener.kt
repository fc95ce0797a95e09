package app.adapter

// Object instance for a listener that does nothing
object NoOpClickListener : android.view.View.OnClickListener {
    override fun onClick(v: android.view.View?) {}
}
