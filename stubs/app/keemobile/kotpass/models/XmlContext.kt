// Stand-in for the kotpass library: what the XML layer needs besides the content, the inner
// stream that masks and unmasks protected values.
package app.keemobile.kotpass.models

import app.keemobile.kotpass.cryptography.ProtectedStream

sealed class XmlContext {
    class Decode(val stream: ProtectedStream) : XmlContext()

    class Encode(val stream: ProtectedStream) : XmlContext()
}
