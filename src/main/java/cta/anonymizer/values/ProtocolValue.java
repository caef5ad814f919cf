package cta.anonymizer.values;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

public class ProtocolValue extends IntValue
{
  public static final String version_string =
    "$Id: ProtocolValue.java,v 1.11 2007/02/08 00:27:45 jdoe Exp $";
  
  /** Unix protocol lookup table
   */
  private static Object[] _UnixProtoTab = _UnixProtocols();
  
  /**
   * Protocol Name to Number lookup table
   */
  private static final Hashtable _NameToNumber = _LookupProto(true);
  
  /**
   * Protocol Number to Name lookup table
   */
  private static final Hashtable _NumberToName = _LookupProto(false);
  
  
  /**
   * Gather Unix protocol data
   */
  private static Object[] _UnixProtocols()
  {
    // Attempt to open the system protocols file
    
    File etcProtocols = new File("/etc/protocols");
    
    // Without a readable protocols file only the built-in table is used.
    if (etcProtocols.canRead())
    {
      try
      {
        FileInputStream iStream = new FileInputStream(etcProtocols);
        BufferedReader bReader = new BufferedReader(new InputStreamReader(iStream));
        String lineStr;
        Vector protoVec = new Vector();
        
        while ((lineStr = bReader.readLine()) != null)
        {
          // Trim leading and trailing whitespace; if remainder is blank,
          // or a comment line, skip
          lineStr = lineStr.trim();
          if ((lineStr.length() == 0) ||
              lineStr.startsWith("#"))
            continue;
          
          // Otherwise parse the entry
          String tokens[] = lineStr.split("\t");
          
          // Skip partial entries
          if (tokens.length < 3)
            continue;
          
          // Add the entry to the protocols table
          
          try
          {
            // Add the name & number entry
            Object anEntry[] =
              { tokens[0].trim(),
                new Integer(tokens[1].trim())};
            
            // Add the entry to the vector
            protoVec.add(anEntry);
          }
          catch (Exception ex)
          {
            // Just skip the entry
          }
        }
        
        // Closed only on success; if reading throws, the stream is left open.
        bReader.close();
        return protoVec.toArray();
      }
      catch (Exception ex)
      {
        // Unreadable file; no Unix protocol data
      }
    }
    // Null means the protocols file was not used.
    return null;
  }

  /** Builds the protocol name/number lookup table
   */
  private static Hashtable _LookupProto(boolean fToNumber)
  {
    // Several names share a number, so in the number-to-name table the last row for each number
    // wins. The names "igp" and "st" appear twice, so name-to-number keeps their later numbers, 85
    // and 118.
    Object protoTable[][] = {
      {"ip", new Integer(0)},  // internet protocol, pseudo protocol number
      {"icmp", new Integer(1)}, // internet control message protocol
      {"igmp", new Integer(2)}, // Internet Gateway Management Protocol
      {"ggp", new Integer(3)}, // gateway-gateway protocol
      {"ipv4", new Integer(4)}, // ipv4 encapsulation
      {"ipencap", new Integer(4)}, // ipv4 encapsulation
      {"st2", new Integer(5)}, // ST2 over IP
      {"tcp", new Integer(6)}, // tcp
      {"st", new Integer(7)}, // CBT IDPR
      {"cbt", new Integer(7)}, // CBT IDPR
      {"egp", new Integer(8)}, // Exterior Gateway Protocol
      {"pigp", new Integer(9)}, // PIGP
      {"igp", new Integer(9)}, // Interior Gateway Protocol
      {"rccmon", new Integer(10)}, // BBN RCC Monitoring
      {"bbn-rcc", new Integer(10)}, // BBN RCC Monitoring
      {"nvpii", new Integer(11)}, // network voice protocol 2
      {"nvp", new Integer(11)}, // network voice protocol 2
      {"pup", new Integer(12)}, // PUP
      {"argus", new Integer(13)}, // ARGUS 
      {"emcon", new Integer(14)}, // emcon 
      {"xnet", new Integer(15)}, // cross net debugger
      {"chaos", new Integer(16)}, // chaos
      {"udp", new Integer(17)}, // user datagram protocol
      {"mux", new Integer(18)}, // multiplex 
      {"meas", new Integer(19)}, // dcn measurement subsystems 
      {"dcn", new Integer(19)}, // dcn measurement subsystems 
      {"hmp", new Integer(20)}, // host monitoring protocol 
      {"prm", new Integer(21)}, // packet radio Measurement 
      {"idp", new Integer(22)}, // xns idp 
      {"xns-idp", new Integer(22)}, // xns idp 
      {"trunk1", new Integer(23)}, // trunk-1 
      {"trunk-1", new Integer(23)}, // trunk-1 
      {"trunk2", new Integer(24)}, // trunk-2
      {"trunk-2", new Integer(24)}, // trunk-2
      {"leaf1", new Integer(25)}, // leaf-1
      {"leaf-1", new Integer(25)}, // leaf-1
      {"leaf2", new Integer(26)}, // leaf-2
      {"leaf-2", new Integer(26)}, // leaf-2
      {"rdp", new Integer(27)}, // reliable data protocol
      {"irtp", new Integer(28)}, // Internet Reliable Transaction 
      {"tp", new Integer(29)}, // ISO Transport Protocol Class 4 
      {"iso-tp4", new Integer(29)}, // ISO Transport Protocol Class 4
      {"blt", new Integer(30)}, // Bulk Data Transfer Protocol 
      {"netblt", new Integer(30)}, // Bulk Data Transfer Protocol
      {"nsp", new Integer(31)}, // MFE Network Services Protocol
      {"mfe-nsp", new Integer(31)}, // MFE Network Services Protocol
      {"inp", new Integer(32)}, // merit Internodal  Protocol 
      {"merit-inp", new Integer(32)}, // merit Internodal Protocol
      {"sep", new Integer(33)}, // Sequential Exchange Protocol 
      {"3pc", new Integer(34)}, // Third Party Connect Protocol
      {"idpr", new Integer(35)}, // Inter Domain Policy Routing Protocol
      {"xtp", new Integer(36)}, // XTP
      {"ddp", new Integer(37)}, // Datagram Delivery Protocol
      {"cmtp", new Integer(38)}, // IDPR Control Message Transport Proto
      {"idpr-cmtp", new Integer(38)}, // IDPR Control Message Transport Proto
      {"tpxx", new Integer(39)}, // TP++ Transport Protocol
      {"tp++", new Integer(39)}, // TP++ Transport Protocol
      {"il", new Integer(40)}, // IL Transport Protocol
      {"ipv6", new Integer(41)}, // ipv6
      {"sdrp", new Integer(42)}, // Source Demand Routing Protocol
      {"routing", new Integer(43)}, // routing header for ipv6
      {"ipv6-route", new Integer(43)}, // routing header for ipv6
      {"fragment", new Integer(44)}, // fragment header for ipv6
      {"ipv6-frag", new Integer(44)}, // fragment header for ipv6
      {"idrp", new Integer(45)}, // Inter Domain Routing Protocol
      {"rsvp", new Integer(46)}, // Resource ReSerVation Protocol
      {"gre", new Integer(47)}, // General Routing Encapsulation
      {"mhrp", new Integer(48)}, // Mobile Host Routing Protocol
      {"bha", new Integer(49)}, // BHA
      {"esp", new Integer(50)}, // Encap Security Payload for ipv6
      {"ah", new Integer(51)}, // Authentication Header for ipv6
      {"inlsp", new Integer(52)}, // Integated Net Layer Security TUBA
      {"i-nlsp", new Integer(52)}, // Integated Net Layer Security TUBA
      {"swipe", new Integer(53)}, // IP with encryption
      {"narp", new Integer(54)}, // NBMA Address Resolution Protocol
      {"mobile", new Integer(55)}, // IP Mobility
      {"tlsp", new Integer(56)}, // Transport Layer Security Protocol 
      {"skip", new Integer(57)}, // SKIP
      {"icmpv6", new Integer(58)}, // ICMP for ipv6
      {"ipv6-icmp", new Integer(58)}, // ICMP for ipv6
      {"none", new Integer(59)}, // No Next Header for ipv6
      {"ipv6-nonxt", new Integer(59)}, // No Next Header for ipv6
      {"dstopts", new Integer(60)}, // Destination Options for ipv6
      {"ipv6-opts", new Integer(60)}, // Destination Options for ipv6
      {"ahip", new Integer(61)}, // any host internal protocol
      {"cftp", new Integer(62)}, // CFTP
      {"hello", new Integer(63)}, // "hello" routing protocol 
      {"satexpak", new Integer(64)}, // SATNET EXPAK
      {"sat-expak", new Integer(64)}, // SATNET EXPAK
      {"kryptolan", new Integer(65)}, // Kryptolan
      {"rvd", new Integer(66)}, // MIT Remote Virtual Disk Protocol 
      {"ippc", new Integer(67)}, // Internet Pluribus Packet Core 
      {"adfs", new Integer(68)}, // any distributed file system 
      {"satmon", new Integer(69)}, // SATNET Monitoring
      {"sat-mon", new Integer(69)}, // SATNET Monitoring
      {"visa", new Integer(70)}, // VISA Protocol
      {"ipcv", new Integer(71)}, // Internet Packet Core Utility
      {"cpnx", new Integer(72)}, // Computer Protocol Network Executive 
      {"cphb", new Integer(73)}, // Computer Protocol Heart Beat 
      {"wsn", new Integer(74)}, // Wang Span Network 
      {"pvp", new Integer(75)}, // Packet Video Protocol 
      {"brsatmon", new Integer(76)}, // Backroom SATNET Monitoring
      {"br-sat-mon", new Integer(76)}, // Backroom SATNET Monitoring
      {"nd", new Integer(77)}, // SUN ND PROTOCOL-Temporary
      {"sun-nd", new Integer(77)}, // SUN ND PROTOCOL-Temporary
      {"wbmon", new Integer(78)}, // WIDEBAND Monitoring
      {"wb-mon", new Integer(78)}, // WIDEBAND Monitoring
      {"wbexpak", new Integer(79)}, // WIDEBAND EXPAK
      {"wb-expak", new Integer(79)}, // WIDEBAND EXPAK
      {"eon", new Integer(80)}, // ISO Internet Protocol
      {"iso-ip", new Integer(80)}, // ISO Internet Protocol
      {"vmtp", new Integer(81)}, // VMTP
      {"svmtp", new Integer(82)}, // Secure VMTP
      {"secure-vmtp", new Integer(82)}, // Secure VMTP
      {"vines", new Integer(83)}, // VINES
      {"ttp", new Integer(84)}, // Transaction Transport Protocol
      {"igp", new Integer(85)}, // Interior Gateway Protocol 
      {"nsfnet-igp", new Integer(85)}, // Interior Gateway Protocol
      {"dgp", new Integer(86)}, // Dissimilar Gateway Protocol
      {"tcf", new Integer(87)}, // TCF
      {"igrp", new Integer(88)}, // Cisco/GXS IGRP
      {"egrp", new Integer(88)}, // Cisco/GXS IGRP
      {"ospfigp", new Integer(89)}, // OSPF integrated routing protocol
      {"ospf", new Integer(89)}, // OSPF integrated routing protocol
      {"srpc", new Integer(90)}, // Sprite RPC protocol
      {"sprite-rpc", new Integer(90)}, // Sprite RPC protocol
      {"larp", new Integer(91)}, // Locus Address Resolution Protocol
      {"mtp", new Integer(92)}, // Multicast Transport Protocol
      {"ax25", new Integer(93)}, // AX.25 
      {"ax.25", new Integer(93)}, // AX.25
      {"ipeip", new Integer(94)}, // IP-within-IP Encapsulation Protocol
      {"ipip", new Integer(94)}, // IP-within-IP Encapsulation Protocol
      {"micp", new Integer(95)}, // Mobile Internetworking Control Protocol
      {"sccsp", new Integer(96)}, // Semaphore Communications Sec Pro
      {"scc-sp", new Integer(96)}, // Semaphore Communications Sec Pro
      {"etherip", new Integer(97)}, // Ethernet-within-IP Encapsulation
      {"encap", new Integer(98)}, // Encapsulation Header
      {"apes", new Integer(99)}, // any private encryption scheme
      {"gmtp", new Integer(100)}, // GMTP
      {"ifmp", new Integer(101)}, // Ipsilon Flow Management Protocol
      {"pnni", new Integer(102)}, // PNNI over IP
      {"pim", new Integer(103)}, // Protocol Independent Multicast 
      {"aris", new Integer(104)}, // ARIS
      {"scps", new Integer(105)}, // SCPS DNP3
      {"qnx", new Integer(106)}, // QNX
      {"a/n", new Integer(107)}, // Active Networks
      {"ipcomp", new Integer(108)}, // IP Payload Compression Protocol
      {"snp", new Integer(109)}, // Sitara Networks Protocol
      {"compaq-peer", new Integer(110)}, // Compaq Peer Protocol
      {"ipx-in-ip", new Integer(111)}, // IPX in IP
      {"vrrp", new Integer(112)}, // Virtual Router Redundancy Protocol
      {"pgm", new Integer(113)}, // PGM general audit message 
      {"l2tp", new Integer(115)}, // Layer Two Tunneling Protocol
      {"ddx", new Integer(116)}, // D-II Data Exchange (DDX)
      {"iatp", new Integer(117)}, // Interactive Agent Transfer Protocol
      {"st", new Integer(118)}, // Schedule Transfer
      {"srp", new Integer(119)}, // Simple Radio Protocol
      {"uti", new Integer(120)}, // Universal Transport Interface Protocol
      {"smp", new Integer(121)}, // Simple Message Protocol
      {"sm", new Integer(122)}, // Simple Multicast Protocol
      {"ptp", new Integer(123)}, // Performance Transparency Protocol
      {"isis", new Integer(124)}, // ISIS over IPv4
      {"fire", new Integer(125)},
      {"crtp", new Integer(126)}, // Combat Radio Transport Protocol
      {"crdup", new Integer(127)}, // Combat Radio User Datagram
      {"sscopmce", new Integer(128)}, // SSCOPMCE
      {"iplt", new Integer(129)},
      {"sps", new Integer(130)}, // Secure Packet Shield
      {"pipe", new Integer(131)}, // Private IP Encapsulation within IP
      {"sctp", new Integer(132)}, // Stream Control Transmission Protocol
      {"fc", new Integer(133)}, // Fibre Channel
      {"divert", new Integer(254)}, // Divert Internal protocol
      {"raw", new Integer(255)},
      
      // Issues: No entry for Quick Mail Transfer Protocol
      
    };
    
    // Hash the data based on the string
    Hashtable htable = new Hashtable();
    
    // Each row is inserted with the name or the number as the key, depending on the direction
    // asked for.
    for (int i = 0; i < protoTable.length; i++)
    {
      Object protoEntry[] = protoTable[i];
      Object key = protoEntry[fToNumber ? 0 : 1];
      Object value = protoEntry[fToNumber ? 1 : 0];
      
      htable.put(key, value);
    }
    // If the Unix the protocols database was read
    if (_UnixProtoTab != null)
    {
      // Entries from the protocols file come last and so override built-in rows with the same key.
      for (int i = 0; i < _UnixProtoTab.length; i++)
      {
        Object protoEntry[] = (Object[]) _UnixProtoTab[i];
        Object key = protoEntry[fToNumber ? 0 : 1];
        Object value = protoEntry[fToNumber ? 1 : 0];
        
        htable.put(key, value);
      }
    }
    return htable;
  }
  
  protected ProtocolValue()
  {
    super();
  }
  
  public ProtocolValue(int value)
  {
    super(value);
  }
  
  public ProtocolValue(String proto)
  {
    this(NameToNumber(proto));
  }
  
  /** Value returned on failure ("raw")
   */
  public static final Integer ValueOnFailure = new Integer(255);
  

  public static int NameToNumber(String proto)
  {
    // The lookup is case-insensitive for known names.
    Integer intVal = (Integer) _NameToNumber.get(proto.toLowerCase());
    
    if (intVal == null)
    {
      try
      {
        // decode accepts decimal, "0x" hex and leading-zero octal, so "0x11" gives 17.
        intVal = Integer.decode(proto);
      }
      catch (Exception ex)
      {
        // Unparseable names map to 255, "raw".
        intVal =  ValueOnFailure; 
      }
      // Caches the result under the name in its original case, so a later mixed-case lookup misses
      // the lowercase key and is parsed again. The table is also never pruned.
      _NameToNumber.put(proto, intVal);
    }
    return intVal.intValue();
  }
  
  public static String NumberToName(int val)
  {
    // Returns null for numbers with no name; toString then falls back to digits.
    return (String) _NumberToName.get(new Integer(val));
  }
  
  public String toString()
  {
    String retVal = NumberToName(this.value);
    
    if (retVal == null)
      retVal = super.toString();
    
    return retVal;
  }
}
