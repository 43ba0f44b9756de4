// Stand-in for the TUN device that VpnService.Builder.establish() opens on a phone: Robolectric
// shadows whose establish() returns a descriptor over a connected loopback UDP channel. Its other
// end, networkSide, is where a test or the example reads and writes IP packets, one datagram a
// packet. The Builder's String overloads go to the InetAddress ones, and protect() answers true;
// under Robolectric the former throw NoSuchMethodError and the latter fails.
package expo.modules.nativehelper.tun

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.FileDescriptor
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.channels.DatagramChannel
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowVpnService

@Implements(VpnService.Builder::class)
class ShadowTunBuilder {
  @RealObject
  private lateinit var builder: VpnService.Builder

  @Implementation
  fun addAddress(address: String, prefixLength: Int): VpnService.Builder =
    builder.addAddress(InetAddress.getByName(address), prefixLength)

  @Implementation
  fun addRoute(address: String, prefixLength: Int): VpnService.Builder =
    builder.addRoute(InetAddress.getByName(address), prefixLength)

  @Implementation
  fun addDnsServer(address: String): VpnService.Builder = builder.addDnsServer(InetAddress.getByName(address))

  @Implementation
  fun establish(): ParcelFileDescriptor {
    val loopback = InetSocketAddress(InetAddress.getLoopbackAddress(), 0)
    val tun = DatagramChannel.open().bind(loopback)
    val network = DatagramChannel.open().bind(loopback)
    tun.connect(network.localAddress)
    network.connect(tun.localAddress)
    // The channels stay referenced: a collected channel would close its descriptor number again.
    channels += tun
    channels += network
    networkSide = network
    val fd = FileDescriptor()
    FileDescriptor::class.java.getDeclaredField("fd").apply { isAccessible = true }
      .setInt(fd, tun.javaClass.getDeclaredField("fdVal").apply { isAccessible = true }.getInt(tun))
    return ParcelFileDescriptor(fd)
  }

  companion object {
    private val channels = mutableListOf<DatagramChannel>()

    /** The network side of the last TUN established. */
    @Volatile
    lateinit var networkSide: DatagramChannel
  }
}

@Implements(VpnService::class)
class ShadowTunVpnService : ShadowVpnService() {
  @Implementation
  fun protect(socket: DatagramSocket): Boolean = true
}
