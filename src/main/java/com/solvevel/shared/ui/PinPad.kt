package com.solvevel.shared.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import com.solvevel.shared.design.AppC

private val PIN_KEY_SIZE = 62.dp

// Row of PIN entry dots; filled dots grow to full size, all dots turn red on error
@Composable
fun PinDots(total: Int, filled: Int, error: Boolean=false, modifier: Modifier=Modifier) {
    // Above eight dots, both dot size and gap shrink.
    val size = if(total<=8)14.dp else 10.dp; val spacing = if(total<=8)14.dp else 8.dp
    Row(modifier=modifier.fillMaxWidth(),horizontalArrangement=Arrangement.Center,verticalAlignment=Alignment.CenterVertically){
        repeat(total){i->
            val target = if(i<filled)1f else .72f
            val scale by animateFloatAsState(target, tween(120), label="pinDot")
            // Error colour overrides fill state, so all dots turn red.
            Box(Modifier.size(size).graphicsLayer{scaleX=scale; scaleY=scale}.clip(CircleShape).background(if(error)AppC.danger else if(i<filled)AppC.accent else AppC.divider))
            // No spacer after the last dot keeps the centred row symmetric.
            if(i!=total-1) Spacer(Modifier.width(spacing))
        }
    }
}
