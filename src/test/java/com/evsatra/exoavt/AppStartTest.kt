package com.evsatra.exoavt

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.assertIsNotSelected
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun setUp() = TestDocuments.install()

    @Test fun startsOnImportWithoutAProject() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.onNodeWithText("Import video").assertExists()
        compose.onNodeWithText("Import").assertIsSelected()
        compose.onNodeWithText("Preview").assertIsNotSelected()
    }
}
