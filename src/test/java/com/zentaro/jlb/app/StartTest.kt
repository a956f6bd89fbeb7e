package com.zentaro.jlb.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.zentaro.jlb.app.ui.MainActivity
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    companion object {
        @JvmStatic @BeforeClass fun server() { TestSupport.server() }
    }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun freshStartShowsThePrivacyDialog() {
        compose.onNodeWithText("温馨提示").assertExists()
        compose.onNodeWithText("同意并继续").assertExists()
    }
}
