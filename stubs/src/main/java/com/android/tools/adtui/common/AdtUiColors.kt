// Stand-in for the IDE host: the background of content areas (one light theme).
package com.android.tools.adtui.common

import java.awt.Color

val primaryContentBackground: Color = Color.WHITE
